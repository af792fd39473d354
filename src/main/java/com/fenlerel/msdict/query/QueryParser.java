/*
 * Parses MSDict query strings such as "article&open&lang=en&txt=%C3%A9" into the fields inherited
 * from Query. parseQuery reads '&'-separated parameters in a fixed order (optional kind, optional
 * action, optional lang, then idx or txt) and moves to the next parameter through splitFirstParam
 * only after one is recognised. idx values go through parseDigits, and txt values go through
 * decode, which turns percent escapes into bytes read as UTF-8. A query is valid only when nothing
 * is left unconsumed.
 */
package com.fenlerel.msdict.query;

/**
 * This class parses MSDict queries
 */
public class QueryParser extends Query {
    /**
     * Split at first param
     *
     * @param query String
     * @param key StringBuffer
     * @param value StringBuffer
     * @return String
     */
    static String splitFirstParam(String query, StringBuffer key,
                                  StringBuffer value) {
        // case 1: args = "a"
        // case 2: args = "a=b"
        // case 3: args = "a&"
        // case 4: args = "a=b&...."
        key.setLength(0);
        value.setLength(0);
        // A null query leaves key and value empty, which matches no parameter name in parseQuery.
        if (query == null) {
            return null; // no parameters left
        }
        String rest = null;
        // Only the first '&' splits, so "a=b&c=d" gives key a, value b and rest "c=d"; a trailing
        // '&' leaves rest as "" rather than null.
        int and_index = query.indexOf('&');
        if (and_index >= 0) {
            rest = query.substring(and_index + 1);
            query = query.substring(0, and_index);
        }
        // Only the first '=' splits, so "a=b=c" yields value "b=c"; without '=' the value stays
        // empty.
        int eq_index = query.indexOf('=');
        if (eq_index >= 0) {
            // case 2 or 4
            value.append(query.substring(eq_index + 1));
            key.append(query.substring(0, eq_index));
        } else {
            // case 3 or 1
            key.append(query);
        }
        return rest;
    }

    static boolean isReservedChar(char ch) {
        boolean b = false;
        switch (ch) {
        case '$':
        case '&':
        case '+':
        case ',':
        case '/':
        case ':':
        case ';':
        case '=':
        case '?':
        case '@':
            b = true;
        }
        return b;
    }

    static boolean isMarkChar(char ch) {
        boolean b = false;
        switch (ch) {
        case '-':
        case '_':
        case '.':
        case '!':
        case '~':
        case '*':
        case '\'':
        case '(':
        case ')':
            b = true;
        }
        return b;
    }

    static boolean isAllowedChar(char ch) {
        return Character.isDigit(ch) || (ch >= 'a' && ch <= 'z') ||
            (ch >= 'A' && ch <= 'Z') || isReservedChar(ch) ||
            isMarkChar(ch);
    }

    /**
     * @throws RuntimeException on non digits
     * @param s String
     * @return int
     */
    protected static int parseDigits(String s) {
        // Empty input gives 0; "42" builds 4, then 4*10+2 = 42, and a sign, a space or any other
        // non-digit throws.
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                throw new RuntimeException("Invalid MSDict query");
            }
            n = 10 * n + (c - '0');
        }
        return n;

    }

    /**
     * percent decoding
     */
    public static String decode(String s) throws
        java.io.UnsupportedEncodingException {
        StringBuffer b = new StringBuffer();
        int code, digit;
        int s_len = s.length();
        // i is advanced by hand because an escape consumes three characters and every other
        // character one.
        for (int i = 0; i < s_len; /* no increment */) {
            if (s.charAt(i) == '%') {
                // '%' needs two more characters after it, so "%4" at the end is rejected before
                // charAt could run past the string.
                if (s_len - i < 3) {
                    throw new java.io.UnsupportedEncodingException();
                }
                // read 2 characters
                // first hex digit
                digit = s.charAt(++i);
                if (digit >= 'a' && digit <= 'f') {
                    digit += 10 - 'a';
                } else if (digit >= 'A' && digit <= 'F') {
                    digit += 10 - 'A';
                } else if (digit >= '0' && digit <= '9') {
                    digit -= '0';
                } else {
                    throw new java.io.UnsupportedEncodingException();
                }
                // For "%C3" the first digit 12 gives 192, and adding 3 makes 195.
                code = digit * 16;
                // second hex digit
                digit = s.charAt(++i);
                if (digit >= 'a' && digit <= 'f') {
                    digit += 10 - 'a';
                } else if (digit >= 'A' && digit <= 'F') {
                    digit += 10 - 'A';
                } else if (digit >= '0' && digit <= '9') {
                    digit -= '0';
                } else {
                    throw new java.io.UnsupportedEncodingException();
                }
                code += digit;
            } else if (s.charAt(i) == '&') {
                // we reached the end of this parameter
                break;
            } else if (isAllowedChar(s.charAt(i))) {
                code = s.charAt(i);
            } else {
                throw new java.io.UnsupportedEncodingException();
            }
            // append
            b.append( (char) code);
            ++i;
        }
        // Escapes give values up to 255, which the byte cast keeps bit for bit; the bytes are then
        // decoded as UTF-8, so "%C3%A9" becomes "é".
        byte[] bytearray = new byte[b.length()];
        for (int i = 0; i < b.length(); i++) {
            bytearray[i] = (byte) b.charAt(i);
        }
        return new String(bytearray, "utf8");
    }

    /**
     * parses a MSDict query
     *
     * @param query query to be parsed
     *
     * @return true if the whole query was consumed
     */
    public boolean parseQuery(String query) {
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        String rest = splitFirstParam(query, key, value);

        // Default values (regular kind, open action)
        kind = 0;
        action = 1;
        // query kind parameter
        String s = key.toString();
        // "article" consumes its parameter but keeps kind 0; an unrecognised first key is left for
        // the action, lang and location checks.
        if (s.equals("article")) {
            rest = splitFirstParam(rest, key, value);
        } else if (s.equals("hidden")) {
            kind = 4;
            rest = splitFirstParam(rest, key, value);
        } else if (s.equals("special")) {
            kind = 1;
            rest = splitFirstParam(rest, key, value);
        } else if (s.equals("data")) {
            kind = 2;
            rest = splitFirstParam(rest, key, value);
        } else if (s.equals("audio")) {
            kind = 3;
            rest = splitFirstParam(rest, key, value);
        }
        // query action parameter
        s = key.toString();
        if (s.equals("open")) {
            rest = splitFirstParam(rest, key, value);
        } else if (s.equals("locate")) {
            action = 0;
            rest = splitFirstParam(rest, key, value);
        } else if (s.equals("variants")) {
            action = 2;
            rest = splitFirstParam(rest, key, value);
        } else if (s.equals("variant-list")) {
            action = 3;
            rest = splitFirstParam(rest, key, value);
        }
        // parse lang
        lang = null;
        if (key.toString().equals("lang")) {
            lang = value.toString();
            rest = splitFirstParam(rest, key, value);
        }

        // unknown location until idx or txt is found
        locationType = 0;
        s = key.toString();
        if (s.equals("idx")) {
            locationType = 2;
            // A non-digit idx value makes parseDigits throw a RuntimeException, which leaves this
            // method instead of returning false.
            index = parseDigits(value.toString());
        } else if (s.equals("txt")) {
            locationType = 1;
            try {
                text = decode(value.toString());
            } catch (java.io.UnsupportedEncodingException uee) {
                // A malformed escape or a disallowed character in txt makes the query invalid.
                return false;
            }
        }
        // return rest == null
        return rest == null;
    }

}
