package com.fenlerel.layout;

import java.util.Vector;

import com.fenlerel.LongHolder;
import com.fenlerel.text.layout.RunCursor;
import com.fenlerel.text.layout.RunPainter;
import com.fenlerel.text.layout.TextLayouter;

/**
 * Box of a paragraph or of a run of inline nodes: breaks the runs from its
 * element up to endRun into lines. Inline images are its child boxes.
 */
public class BlockBox extends LayoutBox {
	// kinds of the characters of a block
	static final int CHAR = 0;
	static final int SPACE = 1;
	static final int BREAK = 2;
	static final int IMAGE = 3;

	protected BlockBox( Node el ) {
		super( el );
		lineInfos = new Vector();
	}

	public static BlockBox createBlock( Node el ) {
		return new BlockBox( el );
	}

	/**
	 * Closes the range of runs of the block
	 * @param last	- the last node that belongs to the block
	 */
	public void finish( Node last ) {
		// The block's runs go up to but not including endRun, the node that follows last; the run
		// loops stop before it.
		endRun = findNextNode( last, null );
	}

	public Node getEndRun() { return endRun; }

	/**
	 * @return the box of an inline image run
	 */
	public LayoutBox findBox( Node run ) {
		// Walks firstChild directly, since getFirstChild is made to return null for this block.
		for( LayoutBox box = firstChild; box != null; box = box.getNextSibling() )
			if( box.getElement() == run )
				return box;
		return null;
	}

	// the inline images are no lines: walks over the boxes stop at the block
	@Override
	public LayoutBox getFirstChild() { return null; }

	@Override
	public LayoutBox getLastChild() { return null; }

	@Override
	public int getLineCount() { return lineInfos.size(); }

	@Override
	public int getHeightFor( int row ) { return line( row ).height; }

	@Override
	public int getExtentFor( int row ) { return line( row ).length; }

	LineInfo line( int row ) {
		return (LineInfo)lineInfos.elementAt( row );
	}

	@Override
	public LayoutBox findByOffset( int requriedOffset, LongHolder remainder ) {
		// Offsets 0 to extent - 1 belong to this block; remainder gets the offset within it.
		if( getExtent() <= requriedOffset )
			return null;
		remainder.value = requriedOffset;
		return this;
	}

	/**
	 * Measures every character of the runs: fills widths, ascents, descents
	 * and kinds, and lays the inline images out when layoutImages is set.
	 * @return number of characters
	 */
	int measureRuns( Typesetter dc, boolean layoutImages ) {
		// First pass only sizes the four arrays; a zero-length run adds nothing.
		int count = 0;
		for( Node run = element; run != null; run = findNextNode( run, endRun ) )
			count += run.getLength();
		widths = new int[ count ];
		ascents = new int[ count ];
		descents = new int[ count ];
		kinds = new int[ count ];
		LongHolder min = new LongHolder();
		LongHolder max = new LongHolder();
		int i = 0;
		for( Node run = element; run != null; run = findNextNode( run, endRun ) ) {
			int length = run.getLength();
			if( length == 0 )
				continue;
			// An image run fills one slot. Its ascent is the box height so the line grows to hold
			// it, and its descent stays 0. Without a box its width stays 0.
			if( run.getType() == 13 ) {
				LayoutBox box = findBox( run );
				// When laying out, the image gets the whole content width to lay out in; when only
				// measuring, its widest size is used.
				if( box != null && layoutImages ) {
					box.setPosition( getContentLeft(), getContentTop() );
					box.setSize( getContentWidth(), 0 );
					box.layout( dc );
					widths[ i ] = box.getWidth();
					ascents[ i ] = box.getHeight();
				} else if( box != null ) {
					box.measureWidths( dc, min, max );
					widths[ i ] = (int)max.value;
				}
				kinds[ i++ ] = IMAGE;
				continue;
			}
			int shift = TextLayouter.measureRuns( run, dc );
			StyleProps s = new StyleProps();
			applyStyle( run, s, 69840, dc );
			dc.setFont( s.tabWidth, s.justification, s.bits, s.lineNumber );
			char[] text = run.getTextChars();
			for( int k = 0; k < length; k++, i++ ) {
				// Each character of a run whose type is not 1 is a forced break.
				if( run.getType() != 1 )
					kinds[ i ] = BREAK;
				else {
					widths[ i ] = dc.measureText( text, k, 1 );
					kinds[ i ] = text[ k ] == ' ' ? SPACE : CHAR;
				}
				// The shift moves the text down: height 20, depth 5 and shift 3 give ascent 12 and
				// descent 8.
				ascents[ i ] = dc.getHeight() - dc.getDepth() - shift;
				descents[ i ] = dc.getDepth() + shift;
			}
		}
		return count;
	}

	/**
	 * Indent of the first line, in pixels, taken from the style's lineSpacing value.
	 */
	int firstLineIndent( Typesetter dc ) {
		StyleProps lineStyle = new StyleProps();
		applyStyle( element, lineStyle, 133125, dc );
		return toPixels( lineStyle.lineSpacing );
	}

	@Override
	public boolean layout( Typesetter dc ) {
		// prepare must run before the runs are measured, and old lines are dropped so a second
		// layout does not append to them.
		prepare( dc );
		lineInfos.removeAllElements();
		int indent = firstLineIndent( dc );
		int freeWidth = getContentWidth();
		int count = measureRuns( dc, true );
		int widest = 0;
		int height = 0;
		int start = 0;
		while( start < count ) {
			// Only the first line of the block takes the indent.
			int first = lineInfos.isEmpty() ? indent : 0;
			// greedy: a line breaks after a space or around an image,
			// a word longer than the line is cut
			int end = start, breakAt = start, width = first;
			for( ; end < count; end++ ) {
				if( kinds[ end ] == BREAK ) {
					// The break character ends the line and belongs to it.
					end++;
					break;
				}
				// An image that is not first on the line is a break point before it.
				if( kinds[ end ] == IMAGE && end > start )
					breakAt = end;
				// Spaces never force a break, so trailing spaces may hang past freeWidth. The
				// first character of a line is always placed even when too wide, so each line
				// holds at least one character and the loop always moves on.
				if( kinds[ end ] != SPACE && end > start && width + widths[ end ] > freeWidth ) {
					// With freeWidth 45 and "ab cd" at 10 each, d overflows at 50, so the line
					// ends at breakAt 3 as "ab " and c starts the next line. Without a break point
					// the word is cut here.
					if( breakAt > start )
						end = breakAt;
					break;
				}
				width += widths[ end ];
				// A space or an image ends a word, so the next line may start right after it.
				if( kinds[ end ] != CHAR )
					breakAt = end + 1;
			}
			LineInfo line = new LineInfo();
			line.length = end - start;
			line.width = first;
			int ascent = 0, descent = 0;
			for( width = first; start < end; start++ ) {
				width += widths[ start ];
				if( kinds[ start ] != SPACE )
					line.width = width; // trailing spaces take no room
				ascent = Math.max( ascent, ascents[ start ] );
				descent = Math.max( descent, descents[ start ] );
			}
			// The line is as tall as its highest ascent plus its deepest descent, which need not
			// come from the same character.
			line.height = ascent + descent;
			line.baseline = ascent;
			lineInfos.addElement( line );
			widest = Math.max( widest, line.width );
			height += line.height;
		}
		extent = count;
		// The arrays are needed only while measuring; they are dropped to free them.
		widths = ascents = descents = kinds = null;
		// The box is never narrower than its content width, even when every line is shorter.
		setWidth( Math.max( freeWidth, widest ) );
		setHeight( height );
		if( firstChild != null && count > 0 )
			new LineProbe( dc, 0, getLineCount(), -1, Integer.MIN_VALUE ); // places the images
		return true;
	}

	@Override
	public void measureWidths( Typesetter dc, LongHolder minWidth, LongHolder maxWidth ) {
		prepare( dc );
		int count = measureRuns( dc, false );
		// Only the first line carries the indent; line restarts from 0 after each break.
		long word = 0, line = firstLineIndent( dc );
		minWidth.value = 0;
		maxWidth.value = 0;
		// The extra step at i == count acts as a final break, so the last word and line are
		// counted too.
		for( int i = 0; i <= count; i++ ) {
			int kind = i < count ? kinds[ i ] : BREAK;
			// Spaces and images end a word but still add to the line width.
			if( kind == CHAR )
				word += widths[ i ];
			else {
				minWidth.value = Math.max( minWidth.value, word );
				word = 0;
			}
			if( kind == IMAGE )
				minWidth.value = Math.max( minWidth.value, widths[ i ] );
			if( kind == BREAK ) {
				maxWidth.value = Math.max( maxWidth.value, line );
				line = 0;
			} else
				line += widths[ i ];
		}
		widths = ascents = descents = kinds = null;
		// The margins are added to both widths.
		long margin = getMarginSpan( dc );
		minWidth.value += margin;
		maxWidth.value += margin;
	}

	// the row holding the block offset, the end of the block in the last row
	int rowAt( int offset ) {
		int row = 0;
		// An offset at the end of the block stays in the last row. With extents 5 and 4, offset 5
		// is row 1 and offset 9 is still row 1.
		while( row < getLineCount() - 1 && offset >= getExtentFor( row ) ) {
			offset -= getExtentFor( row );
			row++;
		}
		return row;
	}

	int rowTop( int row ) {
		int y = getContentTop();
		for( int i = 0; i < row; i++ )
			y += getHeightFor( i );
		return y;
	}

	@Override
	public LayoutBox hitTest( Typesetter dc,
			int x, int y, HitResult result, boolean bounded ) {
		if( bounded )
			if( x < getContentLeft() || x > getContentLeft() + getContentWidth() )
				return null;
			else if( y < getContentTop() || y > getContentTop() + getContentHeight() )
				return null;
		result.element = getElement();
		result.offset = 0;
		// A block with no lines reports its element at offset 0.
		if( getLineCount() == 0 )
			return this;
		int row = 0;
		// A y above the first row maps to row 0, and a y below the last row maps to the last row.
		for( int top = getContentTop() + getHeightFor( 0 ); row < getLineCount() - 1 && y >= top; top += getHeightFor( row ) )
			row++;
		LineProbe probe = new LineProbe( dc, row, 1, -1, x );
		// An x before or after every piece maps to the leftmost or rightmost character.
		int offset = probe.hit >= 0 ? probe.hit
			: x < probe.left ? probe.leftOffset : probe.rightOffset;
		// the run and the offset in it
		for( Node run = element; run != null; run = findNextNode( run, endRun ) ) {
			if( offset < run.getLength() ) {
				result.element = run;
				result.offset = offset;
				break;
			}
			offset -= run.getLength();
		}
		return this;
	}

	@Override
	public Point positionAt( Typesetter dc, int nodeOffset ) {
		if( getLineCount() == 0 )
			return new Point( getContentLeft(), getContentTop() );
		int row = rowAt( nodeOffset );
		LineProbe probe = new LineProbe( dc, row, 1, nodeOffset, Integer.MIN_VALUE );
		// An offset not found in its row, such as the block end, is placed after the row's last
		// character.
		return new Point( probe.found ? probe.x : probe.end, rowTop( row ) );
	}

	@Override
	public void paint( Rectangle clip, Typesetter ts ) {
		Rectangle toPaint = clip.intersect( left, top, right, bottom );
		if( toPaint.getWidth() == 0 || toPaint.getHeight() == 0 )
			return;
		paintBorder( toPaint, ts );
		// first is the first row that reaches into the clip; count covers the rows that start
		// above its bottom.
		int first = 0, count = 0;
		int y = getContentTop();
		for( int row = 0; row < getLineCount(); y += getHeightFor( row++ ) )
			if( y + getHeightFor( row ) <= toPaint.top )
				first = row + 1;
			else if( y < toPaint.bottom )
				count++;
		if( count > 0 ) {
			// backgrounds of inline nodes are drawn up to the node whose box paints its own
			Node end = getElement().getType() == 2 || getParent() == null
				? getElement() : getParent().getElement();
			// The selection is given relative to the start of this block.
			CombiningRenderer cr = new CombiningRenderer( 
				ts.getSelectionStart() - getStartOffset(),
				ts.getSelectionEnd() - ts.getSelectionStart(), ts, end );
			TextLayouter tl = new TextLayouter( this, ts, cr, false );
			cr.setLine( tl.getCursor() );
			tl.layoutRuns( first, count );
		}
		// Image boxes paint after the text, over it.
		for( LayoutBox box = firstChild; box != null; box = box.getNextSibling() )
			box.paint( toPaint, ts );
	}

	@Override
	public void clear() {
		lineInfos.removeAllElements();
		super.clear();
	}

	/**
	 * Follows the painter along lines without drawing: places the inline
	 * images, finds the x of a block offset and the offset at an x.
	 */
	class LineProbe implements RunPainter {
		Typesetter dc;
		RunCursor cursor;
		int offset;			// offset to find the x of
		int hitX;			// x to find the offset at
		boolean found;
		int x;				// x of offset
		int end;			// x after the last character
		int hit = -1;		// offset at hitX
		int left = Integer.MAX_VALUE, leftOffset;
		int right = Integer.MIN_VALUE, rightOffset;

		LineProbe( Typesetter dc, int first, int count, int offset, int hitX ) {
			this.dc = dc;
			this.offset = offset;
			this.hitX = hitX;
			TextLayouter tl = new TextLayouter( BlockBox.this, dc, this, false );
			cursor = tl.getCursor();
			tl.layoutRuns( first, count );
		}

		// width of the first n characters of a run piece
		int span( char[] chars, int start, int n, int width ) {
			return chars == null ? ( n > 0 ? width : 0 ) : dc.measureText( chars, start, n );
		}

		@Override
		public void paintRun( StyleProps style, Rectangle bounds, int baseline,
				char[] chars, int start, int length, boolean forward ) {
			// at is the block offset of the piece's first character.
			int at = cursor.getConsumed();
			int width = bounds.getWidth();
			// A piece without characters is an image: it covers one offset and its box's width.
			if( chars == null ) {
				LayoutBox box = findBox( cursor.getRun() );
				if( box != null ) {
					box.setPosition( bounds.left, bounds.top + baseline - box.getHeight() );
					width = box.getWidth();
				}
				length = 1;
			}
			int l = bounds.left, r = bounds.left + width;
			if( l < left ) {
				left = l;
				// In a right-to-left piece the leftmost character is its last one.
				leftOffset = forward ? at : at + length - 1;
			}
			// On a tie the later piece wins the right edge.
			if( r >= right ) {
				right = r;
				rightOffset = forward ? at + length - 1 : at;
			}
			end = forward ? r : l;
			if( offset >= at && offset < at + length ) {
				found = true;
				// Right to left, x is the right edge minus the width up to and including the
				// offset.
				x = forward ? l + span( chars, start, offset - at, width )
					: r - span( chars, start, offset - at + 1, width );
			}
			// Only the first piece that holds hitX sets the hit.
			if( hit < 0 && hitX >= l && hitX < r ) {
				int k = 0;
				// Moves to the next character while its boundary is still on the near side of
				// hitX.
				while( k < length - 1 && ( forward
						? l + span( chars, start, k + 1, width ) <= hitX
						: r - span( chars, start, k + 1, width ) > hitX ) )
					k++;
				hit = at + k;
			}
		}
	}

	public Vector lineInfos;
	Node endRun;

	// measures of the characters while laying out
	int[] widths;
	int[] ascents;
	int[] descents;
	int[] kinds;
}
