/*
 * Builds a small article tree node by node, hands it to a TextEditor that draws on FakeGraphics,
 * and checks the layout through offsets, points, painting and cursor moves. Each character is 6 by
 * 10 pixels and each image glyph is 30 by 20, so every expected coordinate can be worked out by
 * hand. Before each test, showArticle creates a new device and editor already showing the article
 * at 200 by 300; tests needing another width or document change that same editor.
 */
package com.fenlerel.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** An article tree laid out, hit-tested, painted and navigated through TextEditor, the way ArticleView drives it. */
public class ArticleLayoutTest {
    FakeGraphics device;
    TextEditor editor;

    /**
     * Appends a type-1 child holding the text and returns it, so a caller can chain a type-11
     * break onto it.
     */
    static Node text(Node parent, String s) {
        Node t = parent.appendNewChild(1);
        t.setText(s);
        return t;
    }

    /**
     * Wraps the text in a type-7 node that carries the href as attribute 1 and the link style, and
     * returns the inner text node, not the link.
     */
    static Node link(Node parent, String href, String s) {
        StyleProps style = new StyleProps(); // as DictionaryViewer.convertLinks
        style.spacingAfter = 0xFF;
        style.extraBits = 1;
        style.flags = 8704;
        Node a = parent.appendNewChild(7);
        a.setAttribute(1, href);
        a.setStyle(style);
        return text(a, s);
    }

    // As TagHandler builds it: the text before a block tag ends with a type-11 line break.
    // Offsets: p 0-43 (links 17-21, 27-30; br 33; "Guten Tag" 34-42), cells 44, 48, 52, 58, items 63, 74, p 81-91 (img 85).
    static Node article() {
        Node body = Node.create(0);
        Node p = body.appendNewChild(2);
        text(p, "Hello world, see ");
        link(p, "msdict:apple", "apple");
        text(p, " and ");
        link(p, "msdict:pear", "pear");
        text(p, ". ");
        // The type-10 node takes one offset, 33, and reads back as a newline in getText.
        p.appendNewChild(10);
        Node span = p.appendNewChild(3);
        span.setAttribute(3, "de");
        // The break is a child of the text node, so it takes the one offset right after the text's
        // last letter, here 43.
        text(span, "Guten Tag").appendNewChild(11);
        Node table = body.appendNewChild(4);
        for (String[] row : new String[][] {{"one", "two"}, {"three", "four"}}) {
            Node tr = table.appendNewChild(5);
            for (String cell : row)
                text(tr.appendNewChild(6), cell).appendNewChild(11);
        }
        Node ul = body.appendNewChild(8);
        text(ul.appendNewChild(9), "first item").appendNewChild(11);
        text(ul.appendNewChild(9), "second").appendNewChild(11);
        p = body.appendNewChild(2);
        text(p, "see ");
        // The type-13 node, named by attribute 4, takes one offset, 85, and is drawn as the glyph
        // the viewport returns.
        p.appendNewChild(13).setAttribute(4, "pic");
        text(p, " here").appendNewChild(11);
        return body;
    }

    @Before
    public void showArticle() {
        device = new FakeGraphics();
        editor = new TextEditor(device, new Rectangle(), null);
        // The name is ignored, so any image resolves to the same 30 by 20 glyph.
        editor.attachViewport(name -> new Glyph() {
            public int getWidth() { return 30; }
            public int getHeight() { return 20; }
        });
        editor.setViewportSize(200, 300, true);
        assertTrue(editor.setDocument(article()));
    }

    int lineCount() {
        int lines = 0;
        for (LayoutBox box = editor.root; box != null; box = box.getNextNode())
            lines += box.getLineCount();
        return lines;
    }

    @Test
    public void narrowerViewWrapsIntoMoreLines() {
        assertEquals(92, editor.getTotalLength());
        // The type-10 node at 33 and the breaks at 43 and 47 each read back as one newline.
        assertEquals("Hello world, see apple and pear. \nGuten Tag\none\n", editor.getText(0, 48, false));
        assertEquals(9, lineCount());
        assertEquals(82, editor.getContentHeight()); // 4 rows of 20 and a line as tall as the image

        // At 120 pixels a line holds 20 glyphs: "Hello world, see " ends at 17 × 6 = 102, and
        // "apple" would end at 132, so it moves down one 10-pixel line.
        editor.setViewportSize(120, 300, true);
        assertEquals(10, lineCount());
        assertEquals(92, editor.getContentHeight());
        assertEquals(10, editor.getPointAt(17).y); // "apple" wrapped to the second line
        assertEquals(0, editor.getPointAt(17).x);
    }

    @Test
    public void pointAndOffsetAgreeOnEveryCharacter() {
        for (int i = 0; i < editor.getTotalLength(); i++) {
            if (editor.getText(i, 1, false).equals("\n"))
                continue; // a line break takes no room: at a cell's edge its point is the next cell's
            Point p = editor.getPointAt(i);
            // A point one pixel inside a character's top-left corner must map back to that same
            // offset.
            assertEquals("char " + i, i, editor.offsetAtPoint(p.x + 1, p.y + 1, false));
        }
        // The four glyphs of "see " give x = 4 × 6 = 24.
        assertEquals(24, editor.getPointAt(85).x); // the image follows "see "
        assertEquals(60, editor.getPointAt(85).y);
    }

    @Test
    public void pointOnLinkGivesHrefAndOnWordGivesWordAndLanguage() {
        // Offset 19 is the third letter of "apple" (17 to 21), yet the anchor found there spans
        // the whole link.
        Point p = editor.getPointAt(19);
        TagAttributes link = editor.getAnchorAt(editor.offsetAtPoint(p.x + 3, p.y + 5, true));
        assertEquals("msdict:apple", link.link);
        assertEquals(17, link.start);
        assertEquals(5, link.length);

        // Offset 36 falls in "Guten" (34 to 38), outside any link, so only a word is found;
        // attribute 3 comes from the enclosing span.
        p = editor.getPointAt(36);
        int pos = editor.offsetAtPoint(p.x + 3, p.y + 5, true);
        assertEquals(null, editor.getAnchorAt(pos));
        TagAttributes word = editor.getWordAt(pos);
        assertEquals("Guten", editor.getText(word.start, word.length, false));
        assertEquals("de", editor.getAttributeAt(word.start, 3));
    }

    @Test
    public void selectionPaintsUnderTheSelectedText() {
        // The range from 22 back to 17 covers the five letters of "apple", so its fill is 5 × 6 =
        // 30 wide from x 102.
        editor.setSelectionRange(22, 17, false);
        device.log.setLength(0);
        editor.redraw();
        String log = device.log.toString();
        assertTrue(log, log.contains("text Hello world, see  0,8 #0\n"));
        // Baseline 8 is the line height 10 less the depth 2; the log shows the text drawn, then
        // the selection fill, then the text again in the selected colour.
        assertTrue(log, log.contains("text apple 102,8 #ff\nframe 102,0-132,10 #3399ff\ntext apple 102,8 #ffffff\n"));
        // "three" starts the fourth line, whose top is 30, so its baseline is 38.
        assertTrue(log, log.contains("text three 0,38 "));
        assertTrue(log, log.contains("image 24,60\n"));
    }

    @Test
    public void cellSpanningRowsAndColumnsTakesItsSlotsOnce() {
        // A new document: a first row whose first cell sets attributes 5 and 6 to 2, then a row
        // with one cell and a row with three.
        Node table = Node.create(0).appendNewChild(4);
        Node tr = table.appendNewChild(5);
        Node big = tr.appendNewChild(6);
        big.setAttribute(5, "2");
        big.setAttribute(6, "2");
        text(big, "AAAAAAAAAAAA").appendNewChild(11); // 0-12, two columns of the row below wide
        text(tr.appendNewChild(6), "B").appendNewChild(11); // 13
        text(table.appendNewChild(5).appendNewChild(6), "C").appendNewChild(11); // 15
        tr = table.appendNewChild(5);
        for (String cell : new String[] {"DDD", "EEE", "FFF"}) // 17, 21, 25
            text(tr.appendNewChild(6), cell).appendNewChild(11);
        assertTrue(editor.setDocument(table.getParent()));

        assertEquals(29, editor.getTotalLength());
        // Each point is one pixel below the top of a row (0, 10 and 20); at y 1 and y 11, x 91
        // lies past the spanning cell, so it hits B and then C.
        assertEquals(13, editor.offsetAtPoint(91, 1, false)); // B, right of the spanning cell
        assertEquals(15, editor.offsetAtPoint(91, 11, false)); // C
        assertEquals(17, editor.offsetAtPoint(1, 21, false)); // D, below it
        assertEquals(26, editor.offsetAtPoint(97, 21, false));
    }

    @Test
    public void cursorMovesThatGoNowhereEndTheirPaintRun() {
        // An offset past the end is refused, and pages staying at 0 shows that every paint run
        // begun was also ended.
        assertEquals(false, editor.setCursor(editor.getTotalLength() + 1, false));
        assertEquals(0, device.pages);
        assertTrue(editor.setCursor(editor.getTotalLength(), false));
        editor.moveCursorUpLines(1, false);
        assertEquals(0, device.pages);
    }

    @Test
    public void keysStepFromLinkToLinkAndDownATableColumn() {
        // With true, the move jumps to the next link and selects it whole.
        assertTrue(editor.moveCursorDown(true, false));
        assertEquals(17, editor.selectionStart());
        assertEquals(5, editor.selectionLength());
        assertTrue(editor.moveCursorDown(true, false));
        assertEquals("msdict:pear", editor.getAnchorAt(editor.selectionStart()).link);
        assertEquals(4, editor.selectionLength());

        editor.setCursor(45, false); // "one", second letter
        // Moving down one line keeps the column and lands on the second letter of the cell below;
        // moving up returns to 45.
        assertTrue(editor.moveCursorDownLines(1, false));
        assertEquals(53, editor.getCursor()); // "three", second letter
        assertTrue(editor.moveCursorUpLines(1, false));
        assertEquals(45, editor.getCursor());
    }
}
