/*
 * Helpers that read UTF-16 text by code point: decoding a surrogate pair, scanning for the first
 * code point found in a sorted array, and measuring how many chars a code point takes.
 */
package com.fenlerel.msdict.viewer.text;

import com.fenlerel.debug.Assert;

import java.util.Arrays;

public class CodePoints {
    public static int codePointAt(CharSequence cs, int pos) {
        char c = cs.charAt(pos);
        if (c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE) {
            // we have a surrogate pair
            Assert.assertTrue(pos < cs.length() - 1);

            c &= 0x3FF;
            char c2 = cs.charAt(pos + 1);
            Assert.assertTrue(c2 >= Character.MIN_LOW_SURROGATE && c2 <= Character.MAX_LOW_SURROGATE);
            c2 &= 0x3FF;

            // The masks keep the low 10 bits of each surrogate; for example 0xD834 and 0xDD1E give
            // (0x34 << 10) + 0x1011E = 0x1D11E.
            return (c << 10) + (Character.MIN_SUPPLEMENTARY_CODE_POINT | c2);
        }

        return c;
    }

    public static int indexOfCodePoint(CharSequence cs, int pos, int len, int[] cp, boolean ignoreCombinerChars) {
        int end = pos + len;
        while (pos < end) {
            int codepoint = codePointAt(cs, pos);
            // cp must be sorted ascending for binarySearch; when the flag is set, matches from
            // 0x300 to 0x36F are passed over.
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
        if (c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE) {
            return 2;
        }

        return 1;
    }

}
