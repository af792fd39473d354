/*
 * Checks Query.parse on three strings: one naming kind, action, language and percent-encoded text;
 * one giving only an index, so defaults apply; and one with a trailing parameter, which must give
 * null.
 */
package com.fenlerel.msdict.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QueryTest {
    @Test
    public void parsesKindActionLanguageAndText() {
        Query q = Query.parse("special&locate&lang=de&txt=%C3%84pfel");
        assertEquals(1, q.getKind());
        assertEquals(0, q.getAction());
        assertEquals("de", q.getLang());
        assertEquals(1, q.getLocationType());
        assertEquals("\u00c4pfel", q.getText());
    }

    @Test
    public void defaultsToOpeningAnArticleByIndex() {
        // With no kind or action words, parse falls back to kind 0 and action 1, and idx selects
        // location type 2.
        Query q = Query.parse("idx=42");
        assertEquals(0, q.getKind());
        assertEquals(1, q.getAction());
        assertEquals(2, q.getLocationType());
        assertEquals(42, q.getIndex());
    }

    @Test
    public void rejectsTrailingParameters() {
        assertNull(Query.parse("article&open&idx=1&extra"));
    }
}
