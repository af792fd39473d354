/*
 * Splits appended text so that each special code point goes into its own type-3 element, styled
 * with one of three private symbol styles chosen by the vertical alignment in effect. The
 * constructor takes these styles from the shared PropertyMap, creating and storing each one on
 * first use, so handlers built over the same map share them.
 */
package com.fenlerel.msdict.parse;

import com.fenlerel.layout.PropertyMap;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.msdict.viewer.text.CodePoints;
import com.fenlerel.msdict.viewer.text.MarkupFormatter;

/**
 * This class applies the private symbol styles to special code points in the text. 
 * 
 */
public class SymbolStyleHandler extends TagHandler {

	private StyleProps symbolStyle;
	private StyleProps supSymbolStyle;
	private StyleProps subSymbolStyle;
	private StyleProps scratchStyle = new StyleProps();

	public SymbolStyleHandler(PropertyMap styles, ContentSink sink) {
		super(styles, sink);

		symbolStyle = styles.get("_prvSymbolStyle_432958");
		if (symbolStyle == null) {
			symbolStyle = new StyleProps();
			symbolStyle.tabWidth = 1;
			symbolStyle.flags |= 0x80;
			styles.put("_prvSymbolStyle_432958", symbolStyle);
			// The style is read back after put, so the field holds the object the map returns for
			// that key.
			symbolStyle = styles.get("_prvSymbolStyle_432958");
		}

		supSymbolStyle = styles.get("_prvSupSymbolStyle_239488");
		if (supSymbolStyle == null) {
			supSymbolStyle = new StyleProps();
			supSymbolStyle.tabWidth = 1;
			supSymbolStyle.verticalAlign = 2;
			supSymbolStyle.flags |= 0x80;
			supSymbolStyle.flags |= 0x20;
			styles.put("_prvSupSymbolStyle_239488", supSymbolStyle);
			supSymbolStyle = styles.get("_prvSupSymbolStyle_239488");
		}

		subSymbolStyle = styles.get("_prvSubSymbolStyle_937453");
		if (subSymbolStyle == null) {
			subSymbolStyle = new StyleProps();
			subSymbolStyle.tabWidth = 1;
			subSymbolStyle.verticalAlign = 1;
			subSymbolStyle.flags |= 0x80;
			subSymbolStyle.flags |= 0x20;
			styles.put("_prvSubSymbolStyle_937453", subSymbolStyle);
			subSymbolStyle = styles.get("_prvSubSymbolStyle_937453");
		}

	}

	@Override
	public void appendText(String text) {
		// The scratch style is zeroed on each call because applyStyleTo fills it from the current
		// node, and any field it leaves alone would otherwise keep the last call's value.
		scratchStyle.flags = 0;
		scratchStyle.tabWidth = 0;
		scratchStyle.verticalAlign = 0;
		current.applyStyleTo(scratchStyle, 160);
		if (scratchStyle.tabWidth == 2
				|| scratchStyle.tabWidth == 1
				|| scratchStyle.tabWidth == 3) {
			// these tab-width modes take the text unchanged
			super.appendText(text);
			return;
		}

		int cursor = 0;
		// Each pass appends the plain run before the next special code point, wraps that code
		// point in its own element and continues after it. For example, "aXb" with X special gives
		// "a", an element holding X, then "b" after the loop.
		for (;;) {
			int i = CodePoints.indexOfCodePoint(text, cursor, text.length() - cursor,
					MarkupFormatter.specialCodePoints,
					MarkupFormatter.isApi16OrLater);

			if (i > cursor)
				super.appendText(text.substring(cursor, i));
			if (i != -1) {
				startElement(3);
				// A vertical alignment other than 0, 1 or 2 keeps whatever style startElement gave
				// the element.
				if (scratchStyle.verticalAlign == 0) {
					current.setStyle(symbolStyle);
				} else if (scratchStyle.verticalAlign == 2) {
					current.setStyle(supSymbolStyle);
				} else if (scratchStyle.verticalAlign == 1) {
					current.setStyle(subSymbolStyle);
				}
				int cp = CodePoints.charCount(text, i);
				super.appendText(text.substring(i, i + cp));
				endElement(3);
				cursor = i + cp;
			}
			if (cursor >= text.length() || i < 0)
				break;
		}
		if (cursor < text.length())
			super.appendText(text.substring(cursor));
	}
}
