/*
 * Lays out a list item with a marker column. Children are shifted right by (listDepth()+1) marker
 * widths, and the item widens to at least its measured minimum width. The bullet or the number
 * index+1 is painted in the last slot of that column. index is set by the parent's layout, which
 * counts list-item siblings, and the style's columnWidth chooses between a bullet (0) and a
 * number.
 */
package com.fenlerel.layout;

import com.fenlerel.LongHolder;
import com.fenlerel.debug.Assert;

public class ListItemBox extends LayoutBox {
	protected ListItemBox( Node el ) {
		super( el );
	}

	public static ListItemBox createListItem( Node el ) {
		return new ListItemBox( el );
	}
	
	@Override
	public void measureWidths( Typesetter dc, LongHolder minWidth, LongHolder maxWidth ) {
		super.measureWidths( dc, minWidth, maxWidth );
		// Each nesting level adds one marker width, plus one for the item itself, to both width
		// bounds.
		long markerWidth = 
			( listDepth() + 1 ) * measureMarker( dc ); 
		minWidth.value += markerWidth;
		maxWidth.value += markerWidth;
	}
	
	@Override
	public boolean layout( Typesetter dc ) {
		prepare( dc );
		LongHolder width = new LongHolder( 0 );
		LongHolder dummy = new LongHolder( 0 );
		// Only the minimum width is used; the maximum goes into dummy and is ignored.
		measureWidths( dc, width, dummy );
		
		int digitSpace = ( listDepth() + 1 ) * measureMarker( dc );
		int freeWidth = getContentWidth();
		// If the given width plus insets cannot hold the minimum width, the content width is
		// raised to the minimum minus the inset span.
		if( freeWidth + getMarginSpan( dc ) < width.value )
			freeWidth = (int)( width.value - getMarginSpan( dc ) );
		LayoutBox cur = getFirstChild();
		extent = getElement().getLength();
		int curLeft = getContentLeft();
		int curTop = getContentTop();
		int realHeight = 0;
		while( cur != null ) {
			// Children sit right of the marker column and get the width that is left after it.
			cur.setPosition( curLeft + digitSpace, curTop + realHeight );
			cur.setSize( freeWidth - digitSpace, cur.getHeight() );
			if( !cur.layout( dc ) )
				return false;
			realHeight += cur.getHeight();
			// A child wider than expected widens the item, counting the marker column.
			if( freeWidth < cur.getWidth() + digitSpace )
				freeWidth = cur.getWidth() + digitSpace;
			extent += cur.getExtent();
			cur = cur.getNextSibling();
		}
		setWidth( freeWidth );
		setHeight( realHeight );
		return true;
	}
	
	@Override
	void paintBorder( Rectangle clip, Typesetter ts ) {
		super.paintBorder( clip, ts );
		StyleProps props = new StyleProps();
		applyStyle( 
			props, 
			103120,
			ts
		);
		
		// The masked style must supply spacingAfter, which is used as the marker's text colour.
		Assert.check( ( props.flags & StyleProps.STYLE_FLAGS_SPACEAFTER_FIELD ) != 0 );

		ts.setTextColor( props.spacingAfter );
		ts.setFont( 
			props.tabWidth, 
			props.justification, 
			props.bits, 
			props.lineNumber 
		);
		int x = getContentLeft();
		int y = getContentTop();
		int digitSpace = measureMarker( ts );
		// The marker goes in slot listDepth(), after one marker width per level; y moves to the
		// text baseline, height minus depth.
		x += digitSpace * listDepth();
		y += ts.getHeight() - ts.getDepth();
		
		if( props.columnWidth == 0 )
			ts.drawText( BULLET_CHARS, 0, BULLET_CHARS.length, x, y );
		else	
		{
			// The capacity fits a number of up to five digits plus ". ".
			StringBuffer b = new StringBuffer( 5 + ". ".length() );
			b.append( index + 1 );
			b.append( ". " );
			char []text = new char[ b.length() ];
			b.getChars( 0, b.length(), text, 0 );
			int measured = ts.measureText( text, 0, text.length );
			// right-align the number within the marker space
			int widthDiff = digitSpace - measured;
			x += widthDiff;
			ts.drawText( text, 0, text.length, x, y );
		}
	}
	
	/**
	 * Sets the marker font and returns the width of one marker slot. Bullets measure the bullet
	 * string; numbers measure a template sized by digit count. Example: index 41 gives the number
	 * 42, below 100, so the last four template chars "00. " are measured; 100 to 999 measure "000.
	 * "; larger numbers measure the full template.
	 */
	int measureMarker( Typesetter dc ) {
		int mask = 102608;
		StyleProps props = new StyleProps();
		applyStyle( props, mask, dc );
		dc.setFont( 
			props.tabWidth, 
			props.justification, 
			props.bits, 
			props.lineNumber 
		);
		if( props.columnWidth == 0 )
			return dc.measureText( BULLET_CHARS, 0, BULLET_CHARS.length );
		else 
			return index + 1 < 100 ?
				dc.measureText( 
							DIGIT_TEMPLATE, 
							3, 
							DIGIT_TEMPLATE.length - 3
						) : 
				( index + 1 < 1000 ?
					dc.measureText( 
							DIGIT_TEMPLATE, 
							2, 
							DIGIT_TEMPLATE.length - 2
						) : 
					dc.measureText( DIGIT_TEMPLATE, 0, DIGIT_TEMPLATE.length )
				); 
	}
	
	public void setIndex( int n ) { index = n; }
	
	/**
	 * Counts the type-8 nodes on the path from this element up to the root, itself included.
	 */
	int listDepth() {
		Node cur = getElement();
		int result = 0;
		while( cur != null ) {
			if( cur.getType() == 8 )
				result++;
			cur = cur.getParent();
		}
		return result;
	}
	
	int index;

	static final char []DIGIT_TEMPLATE = { '0', '0', '0', '0', '0', '.', ' ' };
	static final char []BULLET_CHARS = { '\u2022', ' ' };
	 
}
