package com.fenlerel.msdict.query;

public class Query {
    protected byte action;
    protected byte kind;
    protected String lang;
    protected String text;
    protected int index;
    /**
     * 1 when located by text, 2 by index, 0 when neither was given.
     */
    protected byte locationType;

    protected Query() {}

    public static boolean isAudio(String query) {
        return query.startsWith("?audio");
    }

    public static boolean isData(String query) {
        return query.startsWith("?data");
    }

    /**
     * Parse a MSDict query
     *
     * @param query query to be parsed
     * @return the parsed query, or null if it cannot be parsed
     */
    public static Query parse(String query) {
        // The parser fills its own inherited fields, so it is returned as the Query.
        QueryParser qp = new QueryParser();

        if (!qp.parseQuery(query)) {
            return null;
        }
        return qp;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public String getLang() {
        return lang;
    }

    public byte getKind() {
        return kind;
    }

    public byte getAction() {
        return action;
    }

    public byte getLocationType() {
        return locationType;
    }
}
