/*
 * Lays out and paints one image element. The glyph is fetched from the Typesetter by the address
 * in the element's attribute 4 and cached in image. layout shrinks it to the content width when
 * the typesetter allows rescaling. Painting draws the glyph and, when the box's start offset lies
 * in the current selection, adds a fill, a redraw and/or an outline, chosen by the selection style
 * bits.
 */
package com.fenlerel.layout;

import com.fenlerel.LongHolder;

public class ImageBox extends LayoutBox {
	protected ImageBox( Node el ) {
		super( el );
		image = null;
	}

	public static ImageBox createImage( Node el ) {
		return new ImageBox( el );
	}
	
	@Override
	public void measureWidths( Typesetter dc, LongHolder minWidth, LongHolder maxWidth ) {
		super.measureWidths( dc, minWidth, maxWidth );
		// The image's natural width is added to both bounds, so the image counts as unbreakable; a
		// missing image adds 0.
		int width = loadImage( dc ) != null ? loadImage( dc ).getWidth() : 0; 
		minWidth.value += width;
		maxWidth.value += width;
	}
	
	@Override
	public boolean layout( Typesetter dc ) {
		prepare( dc );
		// Dropping the cached glyph forces loadImage to fetch it again from the address on every
		// layout.
		image = null;
		
		Glyph g = loadImage( dc );
		if( g != null ) {
			scale = 1;
			// Example: content width 200 and a 400x300 glyph give scale 0.5 when rescaling is
			// allowed, so the box becomes 200x150 before setWidth/setHeight add the style insets
			// back.
			int freeWidth = getContentWidth();
			if( dc.canRescaleImages() && freeWidth  < g.getWidth() ) {
				scale = (float)freeWidth / (float)g.getWidth();
			}
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			setHeight( (int)( g.getHeight() * scale + 0.5 ) );
			setWidth( (int)( g.getWidth() * scale + 0.5 ) );
		} else {
			setHeight( 0 );
			setWidth( 0 );
		}
		// An image box has no children, so its extent is just its element's length.
		extent = getElement().getLength();
		return true;
	}
	
	@Override
	void paintBorder( Rectangle clip, Typesetter ts ) {
		super.paintBorder( clip, ts );
		ts.drawGlyph( 
			getContentLeft(), getContentTop(), loadImage( ts ), scale 
		);
		
		if( !ts.hasSelection() )
			return;
	
		// Only the box's first offset is tested, so the image counts as selected when that single
		// position is in [selectionStart, selectionEnd).
		int offset = getStartOffset();
		if( offset < ts.getSelectionStart() ||
			offset >= ts.getSelectionEnd() )
			return;
		
		StyleProps props = new StyleProps();
		applyStyle( 
			props, 
			1536,
			ts
		);
		int selectionStyle = ts.getSelectionStyle() ;
		long color = ts.getSelectionColor( props.spacingAfter, props.colorValue );
		if( ( selectionStyle & 4 ) != 0 ) {
			ts.setLineColor( color );
			ts.setFillColor( color );
			// The fill covers the whole outer box, margins included, not only the content area.
			ts.fillRect( left, top, right, bottom );
		}
		// Bit 1 redraws the glyph so it stays visible on top of the bit-4 fill.
		if( ( selectionStyle & 1 ) != 0 )
			ts.drawGlyph( 
				getContentLeft(), getContentTop(), loadImage( ts ), scale 
			);
		if( ( selectionStyle & 2 ) != 0 ) {
			ts.setLineColor( color );
					
			ts.drawLine( left, top, right, top );
			ts.drawLine( left, bottom, right, bottom );
			ts.drawLine( left, top, left, bottom );
			ts.drawLine( right, top, right, bottom );
		}
	}
	
	@Override
	public void clear() {
		image = null;
	}
	
	/**
	 * Returns the cached glyph if there is one, otherwise asks the typesetter for it. If the
	 * attribute is absent or getGlyph throws, image stays null, so the box lays out as 0x0 and the
	 * next call tries again.
	 */
	Glyph loadImage( Typesetter dc ) {
		if( image != null )
			return image;
		String address = getElement().getAttribute( 4 );
		if( address != null ) {
			try {
				image = dc.getGlyph( address );
			} catch( Exception e ) {
			}
		}
		return image;
	}

	Glyph image;
	/**
	 * Scale factor applied at paint time; layout sets it to 1 unless the glyph must shrink to fit.
	 */
	float scale;
}
