package com.fenlerel.msdict.query;

/**
 * Simple URI split into scheme, path, query and fragment.
 */
public class SimpleUri {
    protected SimpleUri() {}

    /**
     * Copy constructor
     *
     * @param x Uri to be copied
     */
    public SimpleUri(SimpleUri x) {
        scheme = x.scheme;
        path = x.path;
        query = x.query;
        fragment = x.fragment;
    }

    /**
     * Parse a character string into a SimpleUri, starting from a copy of uri
     * when one is given
     *
     * @param uri SimpleUri
     * @param spec java.lang.String
     * @return SimpleUri
     */
    public static SimpleUri resolve(SimpleUri uri, String spec) {
        // A given uri is copied, never changed.
        if (uri == null) {
            uri = new SimpleUri();
        } else {
            uri = new SimpleUri(uri);
        }

        // process fragment
        int i = spec.indexOf('#');
        if (i >= 0) {
            uri.fragment = spec.substring(i + 1);
            spec = spec.substring(0, i);
        } else {
            uri.fragment = null;
        }
        // empty spec ?
        if (spec.length() == 0) {
            return uri;
        }
        // process scheme
        // a) scheme is present iff first character is an ASCII letter
        boolean have_scheme = false;
        char first = spec.charAt(0);
        // A scheme is an ASCII letter followed by letters, digits, '+', '-' or '.' up to ':'.
        // "x-y:abc" gives scheme "x-y", while "a b:c" has none.
        if (Character.isLetter(first) && first < 0x00080) {
            // b) characters till ':' or illegal
            for (i = 1; i < spec.length(); i++) {
                char c = spec.charAt(i);
                if (c == ':') {
                    have_scheme = true;
                    break;
                } else if (!( (c < 0x00080 && Character.isLetterOrDigit(c)) ||
                              c == '+' || c == '-' || c == '.')) {
                    // illegal char => no scheme
                    break;
                }
            }
        }
        // A new scheme clears the base path and query.
        if (have_scheme) {
            uri.scheme = spec.substring(0, i);
            uri.path = null;
            uri.query = null;
            spec = spec.substring(i + 1);
        }
        // scheme processed
        // if a scheme is present and the first character of spec is not '/',
        // spec is taken as an opaque path, allowing '?' as part of it.
        if (spec.length() == 0) {
            return uri;
        } else if ( (have_scheme == false) || (spec.charAt(0) == '/')) {
            // net_path
            // abs_path
            // rel_path
            i = spec.indexOf('?');
            if (i >= 0) {
                uri.query = spec.substring(i + 1);
                spec = spec.substring(0, i);
            } else {
                uri.query = null;
            }
            if (spec.length() > 0) {
                uri.path = spec;
            }
        } else {
            // opaque_part
            uri.path = spec;
        }
        return uri;
    }

    /**
     * Parse a character string into a SimpleUri
     *
     * @param spec String the URI
     * @return SimpleUri
     */
    public static SimpleUri parse(String spec) {
        return resolve(null, spec);
    }

    /**
     * scheme component
     */
    protected String scheme;
    /**
     * path component
     */
    protected String path;
    /**
     * query component
     */
    protected String query;
    /**
     * fragment component (reference part)
     */
    protected String fragment;

    public String getScheme() {
        return scheme;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public String getFragment() {
        return fragment;
    }

    /**
     * Generate string representation
     *
     * @return java.lang.String
     */
    @Override
    public String toString() {
        // Empty parts and their separators are left out, so an empty uri prints as "".
        StringBuffer b = new StringBuffer();

        // scheme
        if (scheme != null && scheme.length() > 0) {
            b.append(scheme);
            b.append(":");
        }
        // path
        if (path != null && path.length() > 0) {
            b.append(path);
        }

        // query
        if (query != null && query.length() > 0) {
            b.append('?');
            b.append(query);
        }
        // fragment
        if (fragment != null && fragment.length() > 0) {
            b.append('#');
            b.append(fragment);
        }
        return b.toString();
    }


}
