/*
 * A mutable integer rectangle stored as its four edges, with width and height derived from them.
 * intersect clips it against other edges and returns a new rectangle, leaving this one unchanged;
 * contains treats all edges as inclusive.
 */
package com.fenlerel.layout;

public class Rectangle {
	
	public Rectangle() {}

	/**
	 * Takes a size, not edges: right and bottom are computed as left+width and top+height.
	 */
	public Rectangle( int left, int top, int width, int height ) {
		this.left = left;
		this.top = top;
		this.right = left + width;
		this.bottom = top + height;
	} 
	
	public Rectangle( Rectangle r ) {
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}
	
	public int getWidth() {
		return right - left;
	}
	
	/**
	 * Returns a new rectangle and leaves this one unchanged. Disjoint inputs give an empty
	 * rectangle, while touching edges give one of zero width or height. Example: (0,0)-(100,50)
	 * clipped by (20,10)-(200,40) gives (20,10)-(100,40).
	 */
	public Rectangle intersect( int left, int top, int right, int bottom ) {
		if( this.left > right )
			return new Rectangle();
		if( this.top > bottom )
			return new Rectangle();
		if( this.right < left)
			return new Rectangle();
		if( this.bottom < top )
			return new Rectangle();
		int l = this.left;
		int t = this.top;
		int r = this.right;
		int b = this.bottom;
		l = l <= left ? left : l;
		t = t <= top ? top : t;
		r = r < right ? r : right;
		b = b < bottom ? b : bottom;
		return new Rectangle( l, t, r - l, b - t );
	}
	
	public boolean contains( int x, int y ) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	public int getHeight() {
		return bottom - top;
	}

	/**
	 * Moves the rectangle while keeping its width and height.
	 */
	public void setPosition( int x, int y ) {
		int w = getWidth();
		int h = getHeight();
		left = x;
		top = y;
		right = x + w;
		bottom = y + h;
	}
	
	public Point getTopLeft() {
		return new Point( left, top );
	}
	
	/**
	 * Sets size for the current box
	 * @param width		new width of the box
	 * @param height	new height of the box
	 */
	public void setSize( int width, int height ) {
		right = left + width;
		bottom = top + height;
	}
	
	public Point getBottomRight() {
		return new Point( right, bottom );
	}
	
	public int 	left;
	public int 	right;
	public int 	top;
	public int 	bottom;
};
