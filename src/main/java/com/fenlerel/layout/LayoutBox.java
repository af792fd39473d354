/*
 * Keeps a tree of layout boxes built over the document's Node tree. Each box stores its outer
 * edges in pixels; the content area is that rectangle minus the style's margin, border and
 * colour-bit insets, which toPixels converts using the dpi that prepare reads from the Typesetter.
 * layout stacks children vertically and, while doing so, sums each box's extent: its own element
 * length plus its children's extents. findByOffset, getStartOffset, positionAt and findNodeAt use
 * these extents to map between text offsets, boxes and nodes. Painting clips each box to its
 * rectangle, paints its border and background, then recurses into its children.
 */
package com.fenlerel.layout;

import com.fenlerel.LongHolder;
import com.fenlerel.debug.Assert;

public class LayoutBox {
	
	protected LayoutBox( Node el ) {
		element = el;
		top = left = right = bottom = 0;
		dpi = 0;
	}
	
	/**
	 * Returns the pre-order successor of begin: its first child, or else the next sibling of begin
	 * or of its nearest ancestor that has one. The walk stops and returns null when it reaches
	 * rightBound.
	 */
	public static Node findNextNode( Node begin, Node rightBound ) {
		Node node;
		if( begin.getFirstChild() == null ) {
			for( node = begin; node != rightBound; node = node.getParent() )
				if( node.getNextSibling() != null ) {
					node = node.getNextSibling();
					break;
				}
		} else 
			node = begin.getFirstChild();
		return node != rightBound ? node : null;
	}
	
	public static LayoutBox create( Node el ) {
		return new LayoutBox( el );
	}
	
	public static void applyStyle( Node el, 
			StyleProps props, int mask, Typesetter ts  ) {
		el.applyStyleTo( props, mask );
		props.mergeFrom( ts.getDefaultStyle(), mask );
	}
	
	/**
	 * Type 13 is the node type that LayoutBuilder turns into an ImageBox.
	 */
	static boolean isFloated( LayoutBox el ) {
		return el.getElement() != null && 
			el.getElement().getType() == 13;
	}
	
	public int getWidth() {
		return right - left;
	}
	
	/**
	 * Walks the children by extent and descends into the one that holds the offset; remainder gets
	 * the offset relative to the deepest box found. Example: child extents 3 and 5 with offset 4
	 * skip the first child (4-3=1) and recurse into the second with 1. Returns null when the
	 * offset is at or past this box's extent. If no child holds the offset, the box itself is
	 * returned with the leftover in remainder.
	 */
	public LayoutBox findByOffset( int requriedOffset, LongHolder remainder ) {
		if( getExtent() <= requriedOffset )
			return null;
		LayoutBox cur = getFirstChild();
		while( cur != null ) {
			if( requriedOffset < cur.getExtent() )
				return cur.findByOffset( requriedOffset, remainder );
			else
				requriedOffset -= cur.getExtent();
			cur = cur.getNextSibling();
		}
		remainder.value = requriedOffset;
		return this;
	}
	
	/**
	 * Hit test for box hierarchy.
	 * @param dc 		- device context to measure text and images 
	 * that needed to calculate boxes bounds
	 * @param x 		- x coordinate of a point
	 * @param y			- y coordinate of a point
	 * @param result	- result of the hit testing
	 * @param bounded	-flag indication boundness of the hit test
	 * 					true:	only elements contained inside bounds of 
	 * 							current element are tested
	 * 					false:	current element bounds does not play role
	 * 					in the identification of the element the point is in
	 * @return	last element for the hierarchy the point is in
	 */	
	public LayoutBox hitTest( Typesetter dc, 
			int x, int y, HitResult result, boolean bounded ) {
		// When bounded, points outside the content area (edges inclusive) miss this box entirely
		// and null is returned.
		if( bounded )
			if( x < getContentLeft() || x > getContentLeft() + getContentWidth() )
				return null;
			else if( y < getContentTop() || y > getContentTop() + getContentHeight() )
				return null;
		// The first child whose outer rectangle contains the point wins, and the search descends
		// only into that child. If no child matches, this box is the hit, with offset 0.
		LayoutBox child = getFirstChild();
		while( child != null )
			if( child.contains( x, y ) ) {
				return child.hitTest( dc, x, y, result, bounded );
			} else
				child = child.getNextSibling();
		result.element = getElement();
		result.offset = 0;
		return this;
	}
			
	/**
	 * Finds a position of a caret for the provided offset
	 * @param dc		- device for context hit test might depend on 
	 * (device context will be provided to each child for 
	 * it's bounds calculation)
	 * @param nodeOffset- offset of an element for witch we 
	 * want to find caret position
	 * @return top left point of a caret
	 */
	public Point positionAt( Typesetter dc, int nodeOffset  ) {
		LayoutBox child = getFirstChild();
		if( child != null ) {
			Node node = getElement();
			// Leading nodes between this box's element and its first child's element belong to the
			// box itself; an offset inside them puts the caret at the box's top-left.
			while( node != child.getElement()  ) {
				if( nodeOffset < node.getLength() ) {
					return new Point( left, top );
				} else
					nodeOffset -= node.getLength();
				node = node.getNextInDocument();
			}
			// Remaining offsets are handed to the child whose extent covers them, after
			// subtracting the extents of the children before it.
			while( child != null ) {
				if( child.getExtent() > nodeOffset )
					return child.positionAt( dc, nodeOffset );
				nodeOffset -= child.getExtent();
				child = child.getNextSibling();
			}	
			// An offset past every child places the caret at the bottom-right corner of the
			// content area.
			return new Point( 
				getContentLeft() + getContentWidth(),
				getContentTop() + getContentHeight() 
			);
		} else
			return new Point( left, top );
	}

	/**
	 * Takes a content width and turns it into an outer width by adding back the same horizontal
	 * insets that getContentWidth subtracts. Without a style, the value is used as it is.
	 */
	public void setWidth( int value ) {
		StyleProps style = getElement().getStyle();
		if( style == null ) {
			setSize( value, getHeight() );
			return;
		}
		
		if( (style.flags & StyleProps.STYLE_FLAGS_MARGINS_FIELD) != 0 )
			value += toPixels( style.bottomMargin ) + 
				toPixels( style.leftMargin );
		if( (style.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD) != 0 ) {
			// Border thicknesses are added as raw pixels, not through toPixels, and are expected
			// to be at most 3.
			Assert.check( style.borderTop <= 3 );
			Assert.check( style.borderBottom <= 3 );
			value += style.borderTop +  style.borderBottom;
		}
		if( (style.flags & StyleProps.STYLE_FLAGS_COLORBITS_FIELD) != 0 )
			value += toPixels( style.fillColor ) + 
				toPixels( style.patternColor );
		setSize( value, getHeight() );
	}

	/**
	 * Calculate bounds for the element
	 * @param dc			- device for context
	 * @return				- true if all child boxes were laid out,
	 *						false otherwise
	 */
	public boolean layout( Typesetter dc ) {
		// prepare must run first: it sets dpi, which every toPixels call made through the content
		// getters depends on.
		prepare( dc );
		LayoutBox cur = firstChild;
		int freeWidth = getContentWidth();
		int curLeft = getContentLeft();
		int curTop = getContentTop();
		extent = getElement().getLength();
		int realWidth = freeWidth;
		int count = 0;
		int realHeight = 0;
		while( cur != null ) {
			// Each child starts at the content left edge, directly below the children laid out
			// before it, and gets the full content width before its own layout runs.
			cur.setPosition( curLeft, curTop + realHeight );
			cur.setSize( freeWidth, cur.getHeight() );
			// List items are numbered 0, 1, 2... among list-item siblings only, so other children
			// between them do not change the count.
			if( cur.getElement().getType() == 9 ) {
				((ListItemBox)cur).setIndex( count );
				count++;
			}
			// A failing child stops the layout at once, leaving this box and the later children
			// with their old sizes.
			if( !cur.layout( dc ) )
				return false;
			realHeight += cur.getHeight();
			// The box grows to the widest child but never shrinks below the width it was given.
			realWidth = 
				realWidth < cur.getWidth() ? cur.getWidth() : realWidth;
			extent += cur.getExtent();
			cur = cur.nextSibling;
		}
		setWidth( realWidth );
		setHeight( realHeight );
		return true;
	}
	
	/**
	 * minWidth and maxWidth each become the largest value among the children, plus this box's
	 * horizontal inset span; with no children only the span remains. childMin and childMax are
	 * reused for every child, so each child's measureWidths must reset them.
	 */
	public void measureWidths( Typesetter dc, LongHolder minWidth, LongHolder maxWidth ) {
		prepare( dc );
		minWidth.value = 0;
		maxWidth.value = 0;
		LongHolder childMin = new LongHolder();
		LongHolder childMax = new LongHolder();
		LayoutBox cur = firstChild;
		while( cur != null ) {
			cur.measureWidths( dc, childMin, childMax );
			if( minWidth.value < childMin.value )
				minWidth.value = childMin.value;
			if( maxWidth.value < childMax.value )
				maxWidth.value = childMax.value;
			cur = cur.getNextSibling();
		}
		long margin = getMarginSpan( dc );
		minWidth.value += margin;
		maxWidth.value += margin;
	}
	
	/**
	 * Appends the child at the end of the sibling list. A child that already has a parent must be
	 * detached first, which the assertion checks.
	 */
	public void appendChild( LayoutBox child ) {
		Assert.check( child.parent == null );
		child.parent = this;
		if( firstChild == null ) {
			firstChild = child;
			lastChild = child;
		} else {
			child.previousSibling = lastChild;
			lastChild.nextSibling = child;
			lastChild = child;
		}
	}
	
	public void paint( Rectangle clip, Typesetter ts ) {
		// The clip is narrowed to this box; a zero-width or zero-height result skips the box and
		// its whole subtree.
		Rectangle toPaint = clip.intersect( left, top, right, bottom );
		if( toPaint.getWidth() == 0 || toPaint.getHeight() == 0 )
			return;
		paintBorder( toPaint, ts );
		LayoutBox cur = firstChild;
		while( cur != null ) {
			cur.paint( toPaint, ts );
			cur = cur.getNextSibling();
		}
	}
	
	public void applyStyle( StyleProps props, int mask, Typesetter ts ) {
		getElement().applyStyleTo( props, mask );
		props.mergeFrom( ts.getDefaultStyle(), mask );
	}

	public boolean contains( int x, int y ) {
		return 
			left <= x && x <= right &&
			top <= y && y <= bottom ;
	}
	
	public int getHeight() {
		return bottom - top;
	}

	public void setHeight( int value ) {
		StyleProps style = getElement().getStyle();
		if( style == null ) {
			setSize( getWidth(), value );
			return;
		}
		
		if( (style.flags & StyleProps.STYLE_FLAGS_MARGINS_FIELD) != 0 ) 
			value += toPixels( style.topMargin ) + 
				toPixels( style.rightMargin );
		if( (style.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD) != 0 ) {
			Assert.check( style.borderLeft <= 3 );
			Assert.check( style.borderRight <= 3 );
			value += style.borderLeft +  style.borderRight;
		}
		if( (style.flags & StyleProps.STYLE_FLAGS_COLORBITS_FIELD) != 0 )
			value += toPixels( style.shadingColor ) + 
				toPixels( style.patternStyle );
		setSize( getWidth(), value );
	}
	
	public void setPosition( int x, int y ) {
		int w = getWidth();
		int h = getHeight();
		left = x;
		top = y;
		setSize( w, h );
	}
	
	/**
	 * Draws the border bands and the background inside the margins. The borderTop and borderBottom
	 * thicknesses are taken off the x1 and x2 sides, and borderLeft and borderRight off the y1 and
	 * y2 sides, all using the spacingBefore colour.
	 */
	void paintBorder( Rectangle clip, Typesetter ts ) {
		StyleProps props = element.getStyle();
		if( props != null ) {
			int l = left, t = top, r = right, b = bottom;
			int x1, x2, y1, y2;
			x1 = l + toPixels( props.bottomMargin );
			y1 = t + toPixels( props.topMargin );
			x2 = r - toPixels( props.leftMargin );
			y2 = b - toPixels( props.rightMargin );
			if( (props.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD) != 0 ) {
				ts.setLineColor( props.spacingBefore );
				ts.setFillColor( props.spacingBefore );
				// every border edge is drawn against the outer margin box
				int innerLeft = x1, innerRight = x2;
				if( props.borderTop != 0 ) {
					ts.fillRect( x1, y1, x1 + props.borderTop, y2 );
					innerLeft = x1 + props.borderTop;
				}
				if( props.borderBottom != 0 ) {
					ts.fillRect( x2 - props.borderBottom, y1, x2, y2 );
					innerRight = x2 - props.borderBottom;
				}
				if( props.borderLeft != 0 ) {
					ts.fillRect( x1, y1, x2, y1 + props.borderLeft );
					y1 += props.borderLeft;
				}
				if( props.borderRight != 0 ) {
					ts.fillRect( x1, y2 - props.borderRight, x2, y2 );
					y2 -= props.borderRight;
				}
				// Only after all four bands are drawn does the rectangle shrink horizontally, so
				// the horizontal bands span the full margin width.
				x1 = innerLeft;
				x2 = innerRight;
			}
			// The background fills what is left inside the borders, clipped to the area being
			// painted.
			if( (props.flags & StyleProps.STYLE_FLAGS_COLOR_FIELD) != 0 ) {
				ts.setLineColor( props.colorValue );
				ts.setFillColor( props.colorValue );
				Rectangle r1 = clip.intersect( x1, y1, x2, y2 );
				ts.fillRect( r1.left, r1.top, r1.right, r1.bottom );
			}
		}
	}
	
	/**
	 * Descends from this box through boxes whose vertical span holds y, taking the first matching
	 * sibling at each level. Returns the deepest match, or null if this box itself misses y.
	 * Example: if y lies in this box and in its second child but in none of that child's children,
	 * the second child is returned.
	 */
	public LayoutBox findDeepestAtY( int y ) {
		LayoutBox result = null;
		LayoutBox cur = this;
		while( cur != null ) {
			if( cur.top <= y && y <= cur.bottom ) {
				result = cur;
				cur = cur.getFirstChild();
			} else
				cur = cur.getNextSibling();
		}
		return result;
	}
	
	public void clear() {
		LayoutBox next;
		for( LayoutBox node = firstChild; node != null; node = next ) {
			// next must be read before node.clear(), because clear resets nextSibling to null.
			next = node.nextSibling;
			node.clear();
		}
		parent = null;
		firstChild = lastChild = null;
		previousSibling = nextSibling = null;
		element = null;
	}
	
	/**
	 * Keeps left/top and moves right/bottom, so width and height are outer sizes.
	 */
	public void setSize( int width, int height ) {
		right = left + width;
		bottom = top + height;
	}
	
	/**
	 * Applies the style selected by the mask, merged with the typesetter's defaults, as the
	 * current font, and caches the typesetter's height as dpi for toPixels.
	 */
	void prepare( Typesetter dc ) {
		int mask = 69840;
		StyleProps style = new StyleProps();
		applyStyle( style, mask, dc );
		dc.setFont( 
			style.tabWidth, 
			style.justification, 
			style.bits, 
			style.lineNumber 
		);
		dpi = dc.getHeight();
	}
	
	public int getExtentFor( int row ) {	
		Assert.check( false );
		return getExtent();
	}
	
	public LayoutBox getNextSibling() {
		return nextSibling;	
	}
	
	public int getHeightFor( int row ) {
		Assert.check( false );
		return getContentHeight();
	}
	
	public LayoutBox getPrevSibling() {
		return previousSibling;	
	}
	
	/**
	 * Until prepare has run, dpi is 0, the value the constructor gives it.
	 */
	public int toPixels( int twipValue ) {
		return Typesetter.scaleRound( twipValue, dpi );
	}
	
	public LayoutBox getFirstChild() { return firstChild; }
	
	public LayoutBox getLastChild() { return lastChild; }
	
	public LayoutBox getParent() { return parent; }
	
	/**
	 * Finds next box in the hierarchy. 
	 * Returns the first child of the current box if there is one, 
	 * otherwise the next sibling of the current box or of the nearest 
	 * ancestor that has one
	 * @return next box in the boxes entrence order
	 */
	public LayoutBox getNextNode() {
		LayoutBox node;
		if( getFirstChild() == null ) {
			for( node = this; node != null; node = node.getParent() ) 
				if( node.getNextSibling() != null )
					return node.getNextSibling();
		} else
			node = getFirstChild();
		// Reached with node null when no ancestor has a next sibling, which ends the traversal.
		return node;
	}
		
	/**
	 * Looks at earlier boxes, descending each one through last children until it reaches a type-13
	 * child or a leaf. It returns the first candidate that overlaps this box horizontally and ends
	 * at or above this box's top. When a box runs out of previous siblings, the search moves to
	 * its parent.
	 */
	public LayoutBox findLeftNeighbor() {
		LayoutBox cur = this;
		while( true ) {
			if( cur.getPrevSibling() != null ) {
				cur = cur.getPrevSibling();
				while( cur.getLastChild() != null && !isFloated( cur.getLastChild() ) )
					cur = cur.getLastChild();
				if( cur.right <= left || right <= cur.left )
					continue;
				if( cur.bottom > top )
					continue;
				return cur;
			} else
				cur = cur.getParent();
			if( cur == null )
				return null;
		}
	}
	
	/**
	 * Mirror of findLeftNeighbor: it checks later boxes by their first children and accepts one
	 * that overlaps horizontally and begins at or below this box's bottom.
	 */
	public LayoutBox findRightNeighbor() {
		LayoutBox cur = this;
		while( true ) {
			if( cur.getNextSibling() != null ) {
				cur = cur.getNextSibling();
				while( cur.getFirstChild() != null 
						&& !isFloated( cur.getFirstChild() ) )
					cur = cur.getFirstChild();
				if( cur.right <= left || right <= cur.left )
					continue;
				if( bottom > cur.top )
					continue;
				return cur;
			} else
				cur = cur.getParent();
			if( cur == null )
				return null;
		}
	}
	
	public Node getElement() { return element; }
	
	public int getExtent() { return extent; }
	
	/**
	 * Outer top edge moved down by the top margin, the borderLeft thickness and the scaled
	 * shadingColor field, matching the vertical insets setHeight adds.
	 */
	public int getContentTop() {
		int top = this.top;
		StyleProps style = element.getStyle();
		if( style != null ) {
			if( ( style.flags & StyleProps.STYLE_FLAGS_MARGINS_FIELD ) != 0 )
				top += toPixels( style.topMargin );
			if( ( style.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD ) != 0 ) {
				Assert.check( style.borderLeft <= 3 );
				top += style.borderLeft;
			}
			if( ( style.flags & StyleProps.STYLE_FLAGS_COLORBITS_FIELD ) != 0 )
				top += toPixels( style.shadingColor );
		}
		return top;
	}
	
	public int getContentLeft() {
		int left = this.left;
		StyleProps style = element.getStyle();
		if( style != null ) {
			if( ( style.flags & StyleProps.STYLE_FLAGS_MARGINS_FIELD ) != 0 )
				left += toPixels( style.bottomMargin );
			if( ( style.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD ) != 0 ) {
				Assert.check( style.borderTop <= 3 );
				left += style.borderTop;
			}
			if( ( style.flags & StyleProps.STYLE_FLAGS_COLORBITS_FIELD ) != 0 )
				left += toPixels( style.fillColor );
		}
		return left;
	}
	
	public int getContentHeight() {
		int height = getHeight();
		StyleProps style = element.getStyle();
		if( style != null ) {
			if( ( style.flags & StyleProps.STYLE_FLAGS_MARGINS_FIELD ) != 0 )
				height -= toPixels( style.topMargin ) +
					toPixels( style.rightMargin );
			if( ( style.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD ) != 0 ) {
				Assert.check( style.borderLeft <= 3 );
				Assert.check( style.borderRight <= 3 );
				height -= style.borderLeft + style.borderRight;
			}
			if( ( style.flags & StyleProps.STYLE_FLAGS_COLORBITS_FIELD ) != 0 )
				height -= toPixels( style.shadingColor ) + 
					toPixels( style.patternStyle );
		}
		// Insets larger than the box clamp the content size to 0 instead of going negative.
		return height >= 0 ? height : 0;
	}
	
	public int getContentWidth() {
		int width = getWidth();
		StyleProps style = element.getStyle();
		if( style != null ) {
			if( ( style.flags & StyleProps.STYLE_FLAGS_MARGINS_FIELD ) != 0 )
				width -= toPixels( style.bottomMargin ) +
					toPixels( style.leftMargin );
			if( ( style.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD ) != 0 ) {
				Assert.check( style.borderTop <= 3 );
				Assert.check( style.borderBottom <= 3 );
				width -= style.borderTop + style.borderBottom;
			}
			if( ( style.flags & StyleProps.STYLE_FLAGS_COLORBITS_FIELD ) != 0 )
				width -= toPixels( style.fillColor ) + 
					toPixels( style.patternColor );
		}
		return width >= 0 ? width : 0;
	}
	
	/**
	 * Returns the element of the next sibling of this box or of its nearest ancestor that has one;
	 * findNodeAt uses it as the right bound of its node walk.
	 */
	public Node findNextElement() {
		LayoutBox cur = this;
		while( cur.getNextSibling() == null ) {
			cur = cur.getParent();
			if( cur == null )
				return null;
		}
		return cur.getNextSibling().element;
	}
	
	public int getLineCount() { return 0; }
	
	/**
	 * Offset of this box's first position within the whole tree: its offset inside the parent plus
	 * the parent's own start offset, found recursively.
	 */
	public int getStartOffset() {
		int result = 0;
		LayoutBox parent = getParent();
		if( parent != null ) {
			LayoutBox cur = parent.firstChild;
			int totalExtent = 0;
			do {
				totalExtent += cur.getExtent();
				cur = cur.getNextSibling();
			} while( cur != null );
			// When the children's extents add up to the parent's extent, the preceding siblings'
			// extents give the offset. Otherwise the parent also owns text of its own; then node
			// lengths are summed in document order from the parent's element up to this one.
			// Example: parent element length 1 and child extents 4 and 6 give a parent extent of
			// 11, not 10, so the node walk is used.
			if( parent.getExtent() == totalExtent ) {
				cur = parent.firstChild;
				while( cur != this ) {
					result += cur.getExtent();
					cur = cur.getNextSibling();
				}
			} else {
				Node curElement = parent.getElement();
				Node myElement = getElement();
				while( curElement != myElement ) {
					result += curElement.getLength();
					curElement = curElement.getNextInDocument();
				}
			}
			result += parent.getStartOffset();
		}
		return result;
	}
	
	/**
	 * Horizontal insets in pixels (margins, borders, colour bits), clamped at 0. It calls prepare
	 * itself so that dpi is current.
	 */
	protected long getMarginSpan( Typesetter ts ) {
		prepare( ts );
		StyleProps props = element.getStyle();
		long result = 0;
		if( props != null ) {
			if( (props.flags & StyleProps.STYLE_FLAGS_MARGINS_FIELD) != 0 )
				result += toPixels( props.bottomMargin ) +
					toPixels( props.leftMargin );
			if( (props.flags & StyleProps.STYLE_FLAGS_BORDERS_FIELD) != 0 ) {
				Assert.check( props.borderTop <= 3 );
				result += props.borderTop;
				Assert.check( props.borderBottom <= 3 );
				result += props.borderBottom;
			}
			if( (props.flags & StyleProps.STYLE_FLAGS_COLORBITS_FIELD) != 0 )
				result += toPixels( props.fillColor ) + 
					toPixels( props.patternColor );
		}
		return result >= 0 ? result : 0;
	}
	
	/**
	 * findByOffset first finds the deepest box and the offset left over inside it. Nodes are then
	 * walked in document order from that box's element, stopping before the next box's element.
	 * The node holding the offset is returned, with the offset inside it written to nodeOffset, or
	 * null if none is found.
	 */
	public Node findNodeAt( int requriedOffset, LongHolder nodeOffset ) {
		Node last = findNextElement();
		LongHolder temp = new LongHolder( requriedOffset );
		LayoutBox element = findByOffset( requriedOffset, temp );
		if( element != null ) {
			Node cur = element.getElement();
			requriedOffset = (int)temp.value;
			while( cur != null ) {
				if( requriedOffset < cur.getLength() ) {
					nodeOffset.value = requriedOffset;
					return cur;
				} else
					requriedOffset -= cur.getLength();
				cur = findNextNode( cur, last );
			}
		}
		return null;
	}
	
	/**
	 * Outer edges in pixels, margins included; width and height are always derived as right-left
	 * and bottom-top.
	 */
	public int right;
	public int top;
	public int left;
	public int bottom;
	int dpi;
	/**
	 * Text length covered by this box and its subtree; it is set during layout and stays
	 * meaningless before layout runs.
	 */
	int extent;
	Node element;
	LayoutBox parent;
	
	LayoutBox firstChild;

	LayoutBox lastChild;
	LayoutBox previousSibling;
	LayoutBox nextSibling;	
}
