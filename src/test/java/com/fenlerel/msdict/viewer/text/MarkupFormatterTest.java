/*
 * Checks that MarkupFormatter turns headword markup into plain text and, as a Spannable, places
 * bold, italic, superscript and symbol-font spans on the text each tag covered once the tags are
 * removed.
 */
package com.fenlerel.msdict.viewer.text;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkupFormatterTest {
    static String covered(Spannable s, Object span) {
        // Returns the text a span covers, so each assertion checks the span's placement as well as
        // its presence.
        return s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
    }

    @Test
    public void headwordMarkupBecomesStyledText() {
        String headword = "<b>bold</b> <i>x</i><sup>2</sup> \u0259";
        assertEquals("bold x2 \u0259", MarkupFormatter.stripTags(headword));

        Spannable s = MarkupFormatter.toSpannable(headword, Typeface.MONOSPACE);
        assertEquals("bold x2 \u0259", s.toString());
        StyleSpan[] styles = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(2, styles.length);
        // Spans come back in start order: bold over "bold", then italic over "x".
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        assertEquals("bold", covered(s, styles[0]));
        assertEquals(Typeface.ITALIC, styles[1].getStyle());
        assertEquals("x", covered(s, styles[1]));
        assertEquals("2", covered(s, s.getSpans(0, s.length(), SuperscriptSpan.class)[0]));
        MSDictFontStyle[] symbols = s.getSpans(0, s.length(), MSDictFontStyle.class);
        // Only the non-Latin last character gets the symbol-font span, and the Latin text gets
        // none.
        assertEquals(1, symbols.length);
        assertEquals("\u0259", covered(s, symbols[0])); // drawn in the symbol font
    }
}
