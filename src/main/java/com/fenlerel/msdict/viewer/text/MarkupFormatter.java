/*
 * Turns a string with simple inline markup into an Android Spannable. toSpannable strips the tags
 * to get the displayed text, then replays the original through nextTag, which drops the text up to
 * each tag, so the shrinking buffer length tells how many visible chars lie between tags and which
 * style counters were open over them. Bold and italic get one span per run, subscript and
 * superscript one span per open nesting level. Afterwards applyTypeface gives each listed code
 * point a span carrying the supplied typeface, and before API 16 fixCombiningMarks first wraps
 * each char 0x0304 in sup tags.
 */
package com.fenlerel.msdict.viewer.text;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

public class MarkupFormatter {
    /**
     * Must stay in ascending order because indexOfCodePoint looks values up with
     * Arrays.binarySearch. Values above 0xFFFF appear too, so lookups work on decoded code points
     * rather than single chars.
     */
    public static final int[] specialCodePoints = new int[]{
            0x007C,
            0x0180,
            0x0183,
            0x0186,
            0x018D,
            0x018E,
            0x019B,
            0x01BF,
            0x01C1,
            0x01E3,
            0x01E7,
            0x01EB,
            0x01F5,
            0x01F7,
            0x021D,
            0x0225,
            0x0233,
            0x0250,
            0x0251,
            0x0252,
            0x0253,
            0x0254,
            0x0259,
            0x025B,
            0x0261,
            0x0263,
            0x0268,
            0x026A,
            0x026B,
            0x0272,
            0x0283,
            0x028A,
            0x028C,
            0x028E,
            0x0292,
            0x0294,
            0x02BB,
            0x02C7,
            0x02C8,
            0x02CC,
            0x02D7,
            0x0300,
            0x0301,
            0x0302,
            0x0303,
            0x0304,
            0x0305,
            0x0306,
            0x0307,
            0x0308,
            0x0309,
            0x030A,
            0x030B,
            0x030C,
            0x030D,
            0x030E,
            0x030F,
            0x0310,
            0x0311,
            0x0312,
            0x0313,
            0x0314,
            0x0323,
            0x0327,
            0x0328,
            0x0329,
            0x032C,
            0x032D,
            0x032E,
            0x032F,
            0x0330,
            0x0331,
            0x0332,
            0x0335,
            0x0337,
            0x0338,
            0x0358,
            0x035D,
            0x035e,
            0x03dc,
            0x03dd,
            0x03de,
            0x0463,
            0x04a9,
            0x05b0,
            0x05c2,
            0x05d0,
            0x05d1,
            0x05d2,
            0x05d3,
            0x05d4,
            0x05d5,
            0x05d6,
            0x05d7,
            0x05d8,
            0x05d9,
            0x05da,
            0x05db,
            0x05dc,
            0x05dd,
            0x05de,
            0x05df,
            0x05e0,
            0x05e1,
            0x05e2,
            0x05e3,
            0x05e4,
            0x05e5,
            0x05e6,
            0x05e7,
            0x05e8,
            0x05e9,
            0x05ea,
            0x16ab,
            0x16b9,
            0x1e17,
            0x1e33,
            0x1e37,
            0x1e47,
            0x1e63,
            0x1e6d,
            0x1ffe,
            0x2010,
            0x2023,
            0x2038,
            0x2041,
            0x2042,
            0x204b,
            0x2070,
            0x2075,
            0x2076,
            0x207b,
            0x2085,
            0x2086,
            0x2087,
            0x2088,
            0x2089,
            0x20a0,
            0x210f,
            0x211e,
            0x2135,
            0x2183,
            0x2200,
            0x2219,
            0x2243,
            0x22a2,
            0x22a8,
            0x22a9,
            0x22c2,
            0x22c3,
            0x22CE,
            0x22EE,
            0x23d1,
            0x23d2,
            0x23d3,
            0x23d4,
            0x23d5,
            0x24C8,
            0x25AA,
            0x25B8,
            0x25BA,
            0x25BB,
            0x25E0,
            0x25E1,
            0x2609,
            0x2612,
            0x261B,
            0x2648,
            0x2649,
            0x264A,
            0x264B,
            0x264C,
            0x264D,
            0x264E,
            0x264F,
            0x2650,
            0x2651,
            0x2652,
            0x2653,
            0x2666,
            0x266E,
            0x2713,
            0x2720,
            0x2729,
            0x2752,
            0x27AA,
            0x27B2,
            0x2C1F,
            0x2C20,
            0x2C21,
            0x1D10B,
            0x1D110,
            0x1D111,
            0x1D11E,
            0x1D121,
            0x1D122,
            0x1D12A,
            0x1D12B,
            0x1D135,
            0x1D192,
            0x1D1A3,
            0x1D1A4,

    };

    /**
     * Read once when the class loads; when true, applyTypeface passes over code points 0x300 to
     * 0x36F and fixCombiningMarks does nothing.
     */
    public static final boolean isApi16OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Each match gets a span over its one or two chars, and the search resumes just after it,
     * stopping when no match remains or the text is used up. The spannable is changed in place and
     * also returned; a null typeface leaves it unchanged.
     */
    static Spannable applyTypeface(SpannableString spannable, Typeface typeface) {
        if (typeface != null) {
            int startPos = 0;
            int foundPos = -1;
            do {
                foundPos = CodePoints.indexOfCodePoint(spannable, startPos, spannable.length() - startPos, specialCodePoints, isApi16OrLater);
                if (foundPos != -1) {
                    int codePointCharCount = CodePoints.charCount(spannable, foundPos);
                    spannable.setSpan(new MSDictFontStyle(typeface), foundPos, foundPos + codePointCharCount, 0);
                    startPos = foundPos + codePointCharCount;
                }
            }
            while (startPos < spannable.length() && foundPos >= 0);
            return spannable;
        } else {
            return spannable;
        }
    }


    // Supported tags: <b>, <i>, <sub>, <sup>
    public static Spannable toSpannable(String s, Typeface typeface) {
        SpannableString span;
        // buf is the working copy that fixCombiningMarks may edit and that nextTag later consumes
        // from the front; s is refreshed only when fixCombiningMarks reports a change.
        StringBuffer buf = new StringBuffer(s);
        if (fixCombiningMarks(buf)) {
            s = buf.toString();
        }

        // Only text containing "</" is parsed, matching the same test in stripTags; a string with
        // a lone "<b>" and no closing marker keeps its tags as literal text.
        if (s.contains("</")) {
            int bold = 0;
            int italic = 0;
            int subscript = 0;
            int superscript = 0;
            int idx = 0;
            // stripTags and nextTag must accept exactly the same tags, ignoring case, or the run
            // offsets below stop lining up with positions in the stripped text.
            s = stripTags(s);
            span = new SpannableString(s);

            // bufLen is the buffer length just after the previous tag was removed, so the drop
            // caused by the next nextTag call equals the number of plain chars in between.
            int bufLen = buf.length();

            // Iterate through each tag
            for (TagType t = nextTag(buf); t != TagType.TAG_NOT_FOUND; t = nextTag(buf)) {

                // Compute the character match index
                int runLength = bufLen - buf.length();

                // Apply the currently open styles
                int runStart = idx;
                // Tracing "a<b>bc</b>d": nextTag drops "a", so idx goes from 0 to 1 with nothing
                // open; the <b> is removed and bold becomes 1; nextTag then drops "bc", idx goes
                // from 1 to 3 and bold covers 1..3 of "abcd"; after </b> only "d" remains, no tag
                // is found and the loop ends.
                idx = runLength + idx;
                // Adjacent tags give an empty run, which gets no span.
                if (idx > runStart) {
                    if (bold > 0) {
                        span.setSpan(new StyleSpan(Typeface.BOLD), runStart, idx, 0);
                    }
                    if (italic > 0) {
                        span.setSpan(new StyleSpan(Typeface.ITALIC), runStart, idx,
                                0);
                    }
                    if (subscript > 0) {
                        // One span per open level, so text inside two nested sub tags carries two
                        // SubscriptSpans.
                        for (int i = 0; i < subscript; i++) {
                            span.setSpan(new SubscriptSpan(), runStart, idx, 0);
                        }
                    }
                    if (superscript > 0) {
                        for (int i = 0; i < superscript; i++) {
                            span.setSpan(new SuperscriptSpan(), runStart, idx, 0);
                        }
                    }
                }

                // Each counter rises on an open tag and falls on a close tag, so its styles apply
                // only while more opens than closes have been seen; each delete length equals that
                // tag's length, leaving buf starting at the text after it.
                switch (t) {
                    case TAG_BOLD_OPEN:
                        bold++;
                        buf.delete(0, 3);
                        break;

                    case TAG_BOLD_CLOSE:
                        bold--;
                        buf.delete(0, 4);
                        break;

                    case TAG_ITALIC_OPEN:
                        italic++;
                        buf.delete(0, 3);
                        break;

                    case TAG_ITALIC_CLOSE:
                        italic--;
                        buf.delete(0, 4);
                        break;

                    case TAG_SUBSCRIPT_OPEN:
                        subscript++;
                        buf.delete(0, 5);
                        break;

                    case TAG_SUBSCRIPT_CLOSE:
                        subscript--;
                        buf.delete(0, 6);
                        break;

                    case TAG_SUPERSCRIPT_OPEN:
                        superscript++;
                        buf.delete(0, 5);
                        break;

                    case TAG_SUPERSCRIPT_CLOSE:
                        superscript--;
                        buf.delete(0, 6);
                        break;
                }
                // Resetting the baseline after the delete keeps the tag's own chars out of the
                // next run length.
                bufLen = buf.length();
            }
        } else {
            span = new SpannableString(s);
        }

        // Runs on the final tag-free text; its return value is not needed because it edits span in
        // place.
        applyTypeface(span, typeface);

        return span;
    }

    // Search for the next opening or closing tag and drop the text before it.
    static TagType nextTag(StringBuffer buf) {
        // Returns the first recognised tag and leaves buf starting at it; the caller removes the
        // tag itself. A "<" that starts no recognised tag, such as "<br>", is passed over and the
        // search moves to the next "<". When none is found, buf is left unchanged and
        // TAG_NOT_FOUND is returned.
        int idx = buf.indexOf("<");
        TagType rtn = TagType.TAG_NOT_FOUND;

        // Every tag is at least three chars long, so a "<" too close to the end stops the search;
        // longer tags check the length before calling substring to stay in range, and all matching
        // ignores case, so "<B>" counts.
        while (idx != -1 && buf.length() >= (idx + 3)) {
            // Try: <b>
            if (buf.substring(idx, idx + 3).equalsIgnoreCase("<b>")) {
                rtn = TagType.TAG_BOLD_OPEN;
            }

            // Try: <i>
            else if (buf.substring(idx, idx + 3).equalsIgnoreCase("<i>")) {
                rtn = TagType.TAG_ITALIC_OPEN;
            }

            // Try: <sub>
            else if (buf.length() >= (idx + 5)
                    && buf.substring(idx, idx + 5).equalsIgnoreCase("<sub>")) {
                rtn = TagType.TAG_SUBSCRIPT_OPEN;
            }

            // Try: <sup>
            else if (buf.length() >= (idx + 5)
                    && buf.substring(idx, idx + 5).equalsIgnoreCase("<sup>")) {
                rtn = TagType.TAG_SUPERSCRIPT_OPEN;
            }

            // Try: </b>
            else if (buf.length() >= (idx + 4)
                    && buf.substring(idx, idx + 4).equalsIgnoreCase("</b>")) {
                rtn = TagType.TAG_BOLD_CLOSE;
            }

            // Try: </i>
            else if (buf.length() >= (idx + 4)
                    && buf.substring(idx, idx + 4).equalsIgnoreCase("</i>")) {
                rtn = TagType.TAG_ITALIC_CLOSE;
            }

            // Try: </sub>
            else if (buf.length() >= (idx + 6)
                    && buf.substring(idx, idx + 6).equalsIgnoreCase("</sub>")) {
                rtn = TagType.TAG_SUBSCRIPT_CLOSE;
            }

            // Try: </sup>
            else if (buf.length() >= (idx + 6)
                    && buf.substring(idx, idx + 6).equalsIgnoreCase("</sup>")) {
                rtn = TagType.TAG_SUPERSCRIPT_CLOSE;
            }

            if (rtn != TagType.TAG_NOT_FOUND) {
                buf.delete(0, idx);
                return (rtn);
            }

            idx = buf.indexOf("<", idx + 1);
        }

        return (TagType.TAG_NOT_FOUND);
    }

    /**
     * Removes only the tags nextTag understands, ignoring case, and keeps any other "<" text. Null
     * becomes an empty string, and text without "</" is returned as is, even if it holds opening
     * tags.
     */
    public static String stripTags(String s) {
        if (s == null || !s.contains("</")) {
            if (s == null) {
                s = "";
            }
            return s;
        }

        StringBuilder sb = new StringBuilder(s);
        int idx = sb.indexOf("<");
        int len = 0;

        while (idx != -1) {
            len = -1;

            // Tag: <b> or <i>
            if (sb.length() >= idx + 3 &&
                    (sb.substring(idx, idx + 3).equalsIgnoreCase("<b>") || sb
                            .substring(idx, idx + 3).equalsIgnoreCase("<i>"))) {
                len = 3;
            }

            // Tag: </b> or </i>
            else if (sb.length() >= idx + 4
                    && (sb.substring(idx, idx + 4).equalsIgnoreCase("</b>") || sb
                    .substring(idx, idx + 4).equalsIgnoreCase("</i>"))) {
                len = 4;
            }

            // Tag: <sub> or <sup>
            else if (sb.length() >= idx + 5
                    && (sb.substring(idx, idx + 5).equalsIgnoreCase("<sub>") || sb
                    .substring(idx, idx + 5).equalsIgnoreCase("<sup>"))) {
                len = 5;
            }

            // Tag: </sub> or </sup>
            else if (sb.length() >= idx + 6
                    && (sb.substring(idx, idx + 6).equalsIgnoreCase("</sub>") || sb
                    .substring(idx, idx + 6).equalsIgnoreCase("</sup>"))) {
                len = 6;
            }

            if (len != -1) {
                // idx stays put after a delete, because the text that slides into place may start
                // another tag, as in "<b><i>".
                sb.delete(idx, idx + len);
            } else {
                // An unrecognised "<" is kept and the search resumes one char later.
                idx++;
            }

            idx = sb.indexOf("<", idx);
        }

        return sb.toString();
    }

    /**
     * Before API 16 only, wraps each char 0x0304 in sup tags so toSpannable later gives it a
     * SuperscriptSpan, and reports whether anything changed. For "x" followed by 0x0304, the
     * buffer becomes "x", "<sup>", the mark, "</sup>".
     */
    static boolean fixCombiningMarks(StringBuffer s) {
        boolean changed = false;

        if (!isApi16OrLater) {
            int limit = s.length();
            for (int i = 0; i < limit; i++) {
                char ch = s.charAt(i);    // combining macron
                if (ch == 0x0304) {
                    s.insert(i, "<sup>");
                    // After "<sup>" is inserted at i, the mark sits at i + 5, so "</sup>" goes
                    // right after it at i + 6.
                    int end = i + "<sup>".length();
                    s.insert(end + 1, "</sup>");
                    // Jumping 11 lands on the final '>' of "</sup>", and the loop's i++ then moves
                    // to the char after it; limit grows by the same 11 so the scan still reaches
                    // the old end.
                    i += "</sup>".length() + "<sup>".length();
                    limit += "</sup>".length() + "<sup>".length();
                    changed = true;
                }
            }
        }

        return changed;
    }

}
