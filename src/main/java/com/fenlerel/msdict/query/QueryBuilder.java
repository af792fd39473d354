/*
 * Builds the text of a MSDict query from the kind, action, language and location fields inherited
 * from Query. setText and setIndex choose the location (1 for text, 2 for index), and toString
 * joins the kind word, the action word, the optional language and the location with '&'. Text is
 * written as percent-encoded UTF-8; for example kind 0, action 1 and text "é" yield
 * "article&open&txt=%C3%A9".
 */
package com.fenlerel.msdict.query;

import com.fenlerel.debug.Assert;

/**
 * This class builds MSDict queries
 */
public class QueryBuilder extends Query {
    /**
     * Appends the character, percent-encoding it unless it is an ASCII
     * letter or digit.
     *
     * @param code char
     * @param sb StringBuffer
     */
    static void appendPercentEncoded(char code, StringBuffer sb) {
        int digit;
        if ((code >= '0' && code <= '9') ||
            (code >= 'A' && code <= 'Z') ||
            (code >= 'a' && code <= 'z')) {
            // no encoding required
            sb.append(code);
            return;
        }
        // add "%"
        sb.append('%');
        // Splits the code into two hex digits, so ' ' (0x20) becomes "%20"; callers pass values
        // below 0x100, which keeps each nibble to a single digit.
        digit = code >> 4;
        if (digit < 10) {
            sb.append( (char) ('0' + digit));
        } else {
            sb.append( (char) ('A' + digit - 10));
        }
        digit = code & 0xf;
        if (digit < 10) {
            sb.append( (char) ('0' + digit));
        } else {
            sb.append( (char) ('A' + digit - 10));
        }
    }

    /**
     * Appends the UTF-8 bytes of the character, each percent-encoded.
     */
    public static void appendUtf8Encoded(char c, StringBuffer sb) {
        if (c < 0x00080) {
            appendPercentEncoded(c, sb);
        } else if (c < 0x00800) {
            // Two-byte form: 'é' (0xE9) gives 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9, written as
            // "%C3%A9".
            appendPercentEncoded( (char) (0x0C0 | (c >> 6)), sb);
            appendPercentEncoded( (char) (0x080 | (c & 0x03f)), sb);
        } else {
            // Every char from 0x800 up, a lone surrogate half included, takes the three-byte form
            // built from its top 4, middle 6 and low 6 bits.
            appendPercentEncoded( (char) (0x0E0 | (c >> 12)), sb);
            appendPercentEncoded( (char) (0x080 | ((c >> 6) & 0x03f)), sb);
            appendPercentEncoded( (char) (0x080 | (c & 0x03f)), sb);
        }
    }

    /**
     * Appends the UTF-8 bytes of the whole text, each percent-encoded, so that
     * a surrogate pair makes one character.
     */
    public static void appendUtf8Encoded(String text, StringBuffer sb) {
        byte[] utf8 = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < utf8.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255; without it 0xC3 would become
            // char 0xFFC3, and the nibble arithmetic would run past 'F'.
            appendPercentEncoded((char) (utf8[i] & 0xFF), sb);
        }
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public void setIndex(int index) {
        // locate by index
        locationType = 2;
        this.index = index;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    /**
     * Whichever of setText or setIndex runs last decides the location that toString writes.
     */
    public void setText(String text) {
        // locate by text
        locationType = 1;
        this.text = text;
    }

    @Override
    public String toString() {
        // construct URI
        StringBuffer b = new StringBuffer();
        // Query kind
        switch (kind) {
        case 0:
            b.append("article");
            break;
        case 1:
            b.append("special");
            break;
        case 4:
            b.append("hidden");
            break;
        // Kinds 2 and 3, which QueryParser assigns to data and audio, have no case here and fall
        // into this branch.
        default:
            Assert.assertTrue(false);
        }
        b.append('&');
        // Action
        switch (action) {
        case 0:
            b.append("locate");
            break;
        case 1:
            b.append("open");
            break;
        case 2:
            b.append("variants");
            break;
        case 3:
            b.append("variant-list");
            break;
        default:
            Assert.assertTrue(false);
        }
        // Language
        if (lang != null) {
            b.append('&');
            b.append(lang);
        }
        // Location
        if (locationType == 2) {
            b.append('&');
            b.append("idx");
            b.append('=');
            b.append(index);
        } else if (locationType == 1) {
            b.append('&');
            b.append("txt");
            b.append('=');
            appendUtf8Encoded(text, b);
        } else {
            // Reached when neither setText nor setIndex was called, since locationType then keeps
            // its default 0.
            throw new RuntimeException("MSDIct: Unknown location method");
        }
        return b.toString();
    }


}
