package com.fenlerel.msdict.viewer.text;

import com.fenlerel.debug.Assert;

import java.util.Arrays;

public class CodePoints {
    public static int codePointAt(CharSequence cs, int pos) {
        char c = cs.charAt(pos);
        if (c >= 0xD800 && c <= 0xDFFF) {
            // we have a surrogate pair
            Assert.assertTrue(pos < cs.length() - 1);

            c &= 0x3FF;
            char c2 = cs.charAt(pos + 1);
            Assert.assertTrue(c2 >= 0xDC00 && c2 <= 0xDFFF);
            c2 &= 0x3FF;

            return (c << 10) + (0x00010000 | c2);
        }

        return (int) c;
    }

    public static int indexOfCodePoint(CharSequence cs, int pos, int len, int[] cp, boolean ignoreCombinerChars) {
        int end = pos + len;
        while (pos < end) {
            int codepoint = codePointAt(cs, pos);
            if (Arrays.binarySearch(cp, codepoint) >= 0 &&
                    !(ignoreCombinerChars && codepoint >= 0x300 && codepoint <= 0x036F)) {
                return pos;
            } else {
                pos += codepoint > 0xffff ? 2 : 1;
            }
        }

        return -1;
    }

    public static int charCount(CharSequence cs, int pos) {
        char c = cs.charAt(pos);
        if (c >= 0xD800 && c <= 0xDFFF) {
            return 2;
        }

        return 1;
    }

}
