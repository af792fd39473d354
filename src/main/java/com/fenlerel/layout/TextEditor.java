/*
 * Keeps a document of Node chunks and the LayoutBox tree built from it in a scrollable viewport,
 * and tracks a cursor and an anchor that bound the selection. setDocument builds the tree and lays
 * it out, and setMode, setViewportSize and reflow lay it out again at the width held in mode. A
 * cursor move runs updateLine to fill the shared scratch metrics and adjustScroll to shift offset.
 * Then updateBounds repaints the whole viewport or invalidateRange repaints only the changed rows,
 * and notifyView places the cursor. Drawing work is bracketed by painter.startDrawing and
 * endDrawing, and endDrawing is called only when the matching startDrawing returned true, so calls
 * can nest.
 */
package com.fenlerel.layout;

import com.fenlerel.BooleanHolder;
import com.fenlerel.LongHolder;
import com.fenlerel.debug.Assert;

public class TextEditor {
    /**
     * Drawing target: updateBounds clips and erases on it, and notifyView shows the cursor through
     * it.
     */
    Graphics view;
    /**
     * Screen rectangle of the document area. Its left and top shift content into view coordinates,
     * and its width and height bound scrolling and the visible-area tests.
     */
    Rectangle viewport;
    /**
     * Box tree built from chunks. It is null while no document is loaded, and most queries then
     * return 0, null or false.
     */
    LayoutBox root;
    /**
     * Measures and paints text, and holds the current font. updateLine and getMinHeight change
     * that font as a side effect.
     */
    Typesetter painter;
    /**
     * First node of the document. Text positions are counted as running sums of node lengths in
     * document order.
     */
    Node chunks;
    /**
     * Layout width passed to root.setSize. setMode and setViewportSize change it, and while it is
     * 0 setDocument uses a fixed 1000 instead and skips layout.
     */
    int mode;

    /**
     * The cursor is the moving end of the selection and the anchor the fixed end. They may be in
     * either order, so selectionStart and selectionLength take the min and the absolute
     * difference.
     */
    int cursorPos, anchorPos;
    /**
     * When true, clear detaches chunks before dropping them; setDocument(node) sets it.
     */
    boolean ownsChunks;
    /**
     * Scroll position of the viewport's top-left corner inside the laid-out content. Most paths
     * keep y within 0 to content height minus viewport height.
     */
    Point offset;
    /**
     * Metrics of the cursor position as last filled by updateLine. notifyView draws the cursor
     * from it, and setViewportSize feeds it to adjustScroll again.
     */
    LayoutMetrics scratch;
    /**
     * Default style. Its font is used when no box holds a position and by getMinHeight.
     */
    StyleProps emptyBounds;

    /**
     * Starts with no document and no root, and with the cursor and anchor at 0.
     */
    public TextEditor(Graphics view, Rectangle viewport,
       FontProvider provider) {
        this.view = view;
        this.viewport = new Rectangle(viewport);
        offset = new Point();
        painter = new Typesetter(view, this, provider);

        cursorPos = anchorPos = 0;
        scratch = new LayoutMetrics();
        emptyBounds = StyleProps.createDefault();
    }

    /**
     * Moves the on-screen viewport. Neither the scroll offset nor the content is touched, and
     * nothing is repainted.
     */
    public void scrollTo(int x, int y) {
        viewport.setPosition(x, y);
    }

    /**
     * Tells where the range [point, point + length) lies against the visible area. It returns 4
     * for an empty range, and 3 if the top or bottom of the first or last character falls inside
     * the area. Otherwise it returns 0 when the last character ends at or above the area, 1 when
     * the last character starts at or below it, and 2 in the remaining cases.
     */
    public int classifyPoint(int point, int length) {
        if (length == 0)
            return 4;

        Rectangle bounds = new Rectangle(getOffsetX(), getOffsetY(),
                viewport.getWidth(), viewport.getHeight());
        // The area is shrunk by 4 on each side, so a character only grazing an edge does not count
        // as inside. With offset 0 and height 100, the inner area runs from top 4 to bottom 96.
        bounds.left  += 4;
        bounds.top   += 4;
        bounds.right -= 4;
        bounds.bottom-= 4;

        LayoutMetrics stats = new LayoutMetrics();
        updateLine(point, stats);

        // check first character
        if (bounds.contains(stats.x, stats.y) ||
            bounds.contains(stats.x, stats.y + stats.height))
            return 3;

        // stats is reused, so from here on it holds the last character; a one-character range
        // measures the same position twice.
        updateLine(point + length -1, stats);

        // check last character
        if (bounds.contains(stats.x, stats.y) ||
            bounds.contains(stats.x, stats.y + stats.height))
            return 3;

        // Both remaining tests read the last character's metrics. For example, with the top at 4,
        // a last character at y -30 and height 20 ends at -10, which is at or above the top, so
        // the result is 0.
        if (stats.y + stats.height <= bounds.top)
            return 0;
        if (stats.y >= bounds.bottom)
            return 1;

        return 2;
    }

    /**
     * Collects up to len positions starting at start. A type-1 node adds the result of its
     * substring. Any other node with a non-zero length adds one character: a space for type 13, a
     * newline otherwise. Returns "" when start falls in no chunk.
     */
    public String getText(int start, int len, boolean renderIcons) {
        String ret;
        LongHolder skip = new LongHolder();

        // chunkAt leaves the offset inside the found node in skip. Only the first node is read
        // from that offset.
        Node chunk = chunkAt(start, skip);
        int chunkStart = (int)skip.value;
        if (chunk == null)
            ret = "";
        else {
            StringBuffer accum = new StringBuffer();
            StyleProps style = new StyleProps();
            int val = 0;

            // we found the chunk at position 'start'
            // add whatever fits until len characters are added
            // or chunks end
            while (chunk != null && len > 0) {
                if (chunk.getType() == 1) {
                    if (renderIcons) {
                        // With renderIcons set, the style resolved with flag 128 decides how this
                        // node is output, keyed on style.tabWidth.
                        LayoutBox.applyStyle(chunk, style, 128, painter);
                        switch (style.tabWidth) {
                        case 1:
                        case 3:
                            // Values 1 and 3 output nothing but still use up the node's full
                            // length from len, or all of len if it is shorter.
                            if (len < chunk.getLength())
                                len = 0;
                            else { // len >= chunk.getLength()
                                len -= chunk.getLength();
                            }
                            break;
                        case 2:
                            {
                                int var = 0;
                                // Value 2 outputs one '?' per position of the node, stopping once
                                // len runs out.
                                while (len > 0 && var < chunk.getLength()) {
                                    accum.append('?');
                                    var++;
                                    val++;
                                    len--;
                                }
                            }
                            break;

                            // normal text
                        default:
                            // len shrinks by the length of the returned string, so the loop ends
                            // once len positions have been produced.
                            String substr = chunk.substring(chunkStart, len);
                            accum.append(substr);
                            val += substr.length();
                            len -= substr.length();
                            break;
                        }
                    }
                    else { // !renderIcons
                        String substr = chunk.substring(chunkStart, len);
                        accum.append(substr);
                        val += substr.length();
                        len -= substr.length();
                    }
                    // following chunks are read from their start
                    chunkStart = 0;
                }
                else if (chunk.getLength() > 0) {
                    Assert.assertTrue(
                        chunk.getLength() > 0);

                    Assert.assertTrue(
                        chunk.getType() == 10 || chunk.getType() == 11 ||
                        chunk.getType() == 13);

                    if (chunk.getType() == 13)
                        accum.append(' ');
                    else
                        accum.append('\n');
                    val++;
                    len--;
                    chunkStart = 0;
                }

                // With a null limit, the walk may run through the rest of the document, not just
                // the current line.
                chunk = LayoutBox.findNextNode(chunk, null);
            }

            ret = accum.toString();
        }

        return ret;
    }

    /**
     * Finds the node that holds document position pos and stores the offset inside it in skip.
     * With a root, findByOffset first picks the line box and turns pos into an offset inside that
     * line. The walk then starts at the line's element and is bounded by root.findNextElement.
     * Without a root, the walk starts at chunks.
     */
    public Node chunkAt(int pos, LongHolder skip) {
        Node found = null;
        Node chunk = chunks;
        Node limit;
        if (this.root != null) {
            limit = this.root.findNextElement();
            LayoutBox line = lineAt(pos, skip);
            // From here pos counts from the start of the found line, not from the document start.
            pos = (int)skip.value;

            if (line == null)
                return found;

            chunk = line.getElement();
        }
        else
            limit = null;

        // wander deeper down into document tree
        for (; chunk != null; chunk = LayoutBox.findNextNode(chunk, limit)) {
            // A zero-length node never satisfies pos < length, so positions land on the next node
            // with content. For example, line nodes of lengths 4, 0 and 6 with pos 5 give the
            // third node with skip 1.
            if (pos < chunk.getLength()) {
                skip.value = pos;
                found = chunk;
                break;
            }
            pos -= chunk.getLength();
        }

        return found;
    }

    /**
     * Returns null without a root. Otherwise findByOffset picks the box and fills skip with the
     * offset inside it.
     */
    LayoutBox lineAt(int pos, LongHolder skip) {
        return root == null ? null : root.findByOffset(pos, skip);
    }

    public int selectionStart() {
        return cursorPos < anchorPos ? cursorPos : anchorPos;
    }

    public int selectionLength() {
        return cursorPos > anchorPos ? cursorPos - anchorPos : anchorPos - cursorPos;
    }

    public int getCursor() {
        return cursorPos;
    }

    /**
     * Returns the document position of the first type-7 node whose attribute 2 equals anchor, or
     * -1 when none matches. The sum covers only the nodes before the match: for nodes of lengths 5
     * and 3 before it, the result is 8. anchor must not be null because equals is called on it.
     */
    public int indexOfAnchor(String anchor) {
        int ret = 0;
        Node n;
        for (n = chunks; n != null; n = n.getNextInDocument()) {
            if (n.getType() == 7) {
                String name = n.getAttribute(2);
                if (name != null && anchor.equals(name))
                    break;
            }
            ret += n.getLength();
        }
        if (n == null)
            ret = -1;

        return ret;
    }

    /**
     * Scrolls the view toward the top by about one line, or by a page when byPage is set. With
     * followLinks, scrollToPreviousLine first tries to select a visible link, and it tries again
     * after the scroll. Returns true when a link was selected, the view moved, or the selection
     * was collapsed at the document start.
     */
    public boolean moveCursorVertically(
        boolean followLinks, boolean byPage) {
        boolean changed = true;
        if (root == null)
            changed = false;
        else {
            // scrolled records whether this call opened drawing, so only this call may end it.
            boolean scrolled = painter.startDrawing();
            BooleanHolder boundary = new BooleanHolder(false);

            if (followLinks && scrollToPreviousLine(boundary)) {
                if (scrolled)
                    painter.endDrawing();
            }
            else {
                // The row that reaches the viewport's top edge decides how far to scroll.
                int max = this.getOffsetY();
                LayoutBox line = root.findDeepestAtY(max);
                int diff;
                if (line != null) {
                    if (line.getLineCount() != 0) {
                        int place = line.getContentTop();
                        int i;
                        // Adds row heights from the box's content top until they reach the top
                        // edge, so i ends as the row lying across that edge.
                        for (i = 0; i < line.getLineCount(); i++) {
                            place += line.getHeightFor(i);
                            if (place >= max)
                                break;
                        }

                        // first line can be too tall
                        if (i == line.getLineCount())
                            i--;

                        // Without byPage the step is that row's height. With byPage it is the next
                        // row's height, or the first row of the next box with height, and that row
                        // is kept in view after the page step.
                        if (!byPage)
                            diff = line.getHeightFor(i);
                        else if (i < line.getLineCount() - 1)
                            diff = line.getHeightFor(i + 1);
                        else {
                            LayoutBox next;
                            // Skips boxes of zero height through getNextNode and descends through
                            // first children until a leaf is reached.
                            for (next = line.getNextNode(); next != null; next = next.getFirstChild()) {
                                while (next != null && next.getHeight() == 0)
                                    next = next.getNextNode();
                                if (next == null || next.getFirstChild() == null)
                                    break;
                            }

                            if (next == null)
                                diff = 0;
                            else if (next.getLineCount() == 0)
                                diff = getMinHeight();
                            else
                                diff = next.getHeightFor(0);
                        }
                    }
                    else
                        diff = getMinHeight();

                    // scroll a whole page minus the line kept in view
                    if (diff != 0 && byPage)
                        diff = viewport.getHeight() - diff;
                }
                else
                    diff = 0;

                // moved is true only if scrollY really shifted the offset; scrollY returns 0 at a
                // limit.
                boolean moved = diff != 0 && scrollY(diff) != 0;

                // After the scroll, links that have just come into view get a second chance to be
                // selected.
                if (followLinks && scrollToPreviousLine(boundary)) {
                    if (scrolled)
                        painter.endDrawing();
                }
                else {
                    // If the step could not be taken but the view is not at the top,
                    // scrollY(offset.y) scrolls the rest of the way to 0.
                    if (!moved && getOffsetY() != 0)
                        moved = scrollY(getOffsetY()) != 0;
                    // At the document start with nothing left to scroll, a selection collapses
                    // onto the cursor and changed stays true.
                    if (cursorPos != anchorPos && !moved && boundary.value)
                        setSelectionRange(cursorPos, cursorPos, false);
                    else
                        changed = moved;

                    if (scrolled)
                        painter.endDrawing();
                }
            }
        }

        return changed;
    }

    /**
     * Scrolls the view toward the bottom by a line or a page and tries scrollToNextLine before and
     * after the scroll when followLinks is set. It mirrors moveCursorVertically, but measures the
     * row at the viewport's bottom edge and scrolls with a negative delta.
     */
    public boolean moveCursorDown(
        boolean followLinks, boolean byPage) {
        boolean changed = true;
        if (root == null)
            changed = false;
        else {
            boolean scrolled = painter.startDrawing();
            BooleanHolder boundary = new BooleanHolder(false);

            if (followLinks && scrollToNextLine(boundary)) {
                if (scrolled)
                    painter.endDrawing();
            }
            else {
                int max = getOffsetY() + viewport.getHeight();
                LayoutBox line = root.findDeepestAtY(max);
                int diff;
                if (line != null) {
                    if (line.getLineCount() != 0) {
                        int place = line.getContentTop();
                        int i;
                        for (i = 0; i < line.getLineCount(); i++) {
                            place += line.getHeightFor(i);
                            if (place >= max)
                                break;
                        }

                        if (i == line.getLineCount())
                            i--;

                        // Here byPage takes the edge row's own height, and a single-line step
                        // takes the next row's height or the first row of the next box with
                        // height.
                        if (byPage)
                            diff = line.getHeightFor(i);
                        else if (i < line.getLineCount() - 1)
                            diff = line.getHeightFor(i + 1);
                        else {
                            LayoutBox next;
                            for (next = line.getNextNode(); next != null; next = next.getFirstChild()) {
                                while (next != null && next.getHeight() == 0)
                                    next = next.getNextNode();
                                if (next == null || next.getFirstChild() == null)
                                    break;
                            }

                            if (next == null)
                                diff = 0;
                            else if (next.getLineCount() == 0)
                                diff = getMinHeight();
                            else
                                diff = next.getHeightFor(0);
                        }
                    }
                    else
                        diff = getMinHeight();

                    if (diff != 0 && byPage)
                        diff = viewport.getHeight() - diff;
                }
                else
                    diff = 0;

                boolean moved = diff != 0 && scrollY(-diff) != 0;

                if (followLinks && scrollToNextLine(boundary)) {
                    if (scrolled)
                        painter.endDrawing();
                }
                else {
                    // If the step failed but content remains below the view, it scrolls to the end
                    // instead. For example, with content height 500, viewport height 100 and
                    // offset 350, the delta is -150, which scrollY clamps to -50, leaving the
                    // offset at 400.
                    if (!moved && getContentHeight() > viewport.getHeight() &&
                        getOffsetY() + viewport.getHeight() < getContentHeight())
                        moved = scrollY(getOffsetY() - getContentHeight()) != 0;
                    // At the document end with nothing left to scroll, a selection collapses onto
                    // the cursor.
                    if (selectionLength() != 0 && !moved && boundary.value)
                        setSelectionRange(cursorPos, cursorPos, false);
                    else
                        changed = moved;

                    if (scrolled)
                        painter.endDrawing();
                }
            }
        }

        return changed;
    }

    public void attachViewport(FontProvider provider) { painter.setFontProvider(provider); }
    /**
     * Repaints the given area and shows the cursor again; the rectangle is not stored.
     */
    public void setBounds(Rectangle bounds) { updateBounds(bounds); notifyView(); }
    /**
     * Reflows only when the width really changes to a positive value. Setting 0 keeps the current
     * layout.
     */
    public void setMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
            if (mode > 0)
                reflow();
        }
    }

    /**
     * Repaints the whole viewport.
     */
    public void redraw() {
        setBounds(viewport);
    }

    /**
     * A positive delta moves toward the top (offset.y decreases) and a negative delta toward the
     * bottom. The delta is clamped so offset.y stays within 0 to content height minus viewport
     * height, and the delta actually applied is returned. For example, with offset 50 and delta
     * 80, the delta becomes 50 and the offset 0.
     */
    public int scrollY(int delta) {
        boolean scrolled;
        // Content shorter than the viewport cannot scroll, so 0 is returned without a repaint.
        if (this.getContentHeight() < viewport.getHeight())
            delta = 0;
        else {
            if (delta < 0) {
                // if the scroll would put the page with empty area
                // scroll no more
                if (offset.y - delta > this.getContentHeight() - viewport.getHeight())
                    delta = viewport.getHeight() + offset.y - this.getContentHeight();
            }
            else
                if (offset.y - delta < 0)
                    delta = offset.y;

            this.offset.y -= delta;

            // Clamps again in case the offset was already past the end, for example after the
            // content became shorter.
            if (offset.y > this.getContentHeight() - viewport.getHeight()) {
                this.offset.y = this.getContentHeight() - viewport.getHeight();

                if (offset.y < 0)
                    this.offset.y = 0;
            }

            // The whole viewport is repainted only when the offset really changed.
            if (delta != 0) {
                scrolled = painter.startDrawing();
                updateBounds(this.viewport);
                this.notifyView();
                if (scrolled)
                    painter.endDrawing();
            }
        }

        return delta;
    }

    /**
     * Horizontal version of scrollY with the same clamping of the delta but no second clamp
     * afterwards.
     */
    public int scrollX(int delta) {
        if (this.getContentWidth() < viewport.getWidth())
            delta = 0;
        else {
            if (delta < 0) {
                if (offset.x - delta > this.getContentWidth() - viewport.getWidth())
                    delta = viewport.getWidth() + offset.x - this.getContentWidth();
            }
            else
                if (offset.x - delta < 0)
                    delta = offset.x;

            this.offset.x -= delta;

            if (delta != 0) {
                boolean scrolled = painter.startDrawing();
                updateBounds(this.viewport);
                this.notifyView();
                if (scrolled)
                    painter.endDrawing();
            }
        }

        return delta;
    }

    /**
     * Turns an absolute target into a delta for scrollY, which clamps it. For example, offset 200
     * and y 50 give a delta of 150 and an offset of 50.
     */
    public void setScrollY(int y) {
        scrollY(getOffsetY() - y);
    }

    public void setScrollX(int x) {
        scrollX(getOffsetX() - x);
    }

    /**
     * Fills info with the box, the offset inside it, the x and y position and the line height for
     * document position pos, which must not exceed the total length. The end position of a
     * non-empty document is measured on the last character, and that character's width is then
     * added to x.
     */
    void updateLine(int pos, LayoutMetrics info) {
        Assert.assertTrue(pos <= getTotalLength());

        int i;
        if (pos == getTotalLength() &&
            getTotalLength() != 0)
            i = pos - 1;
        else
            i = pos;

        LongHolder idx = new LongHolder();
        // info.offset is used as the skip holder for lineAt and then replaced with the offset
        // inside the found box.
        idx.value = info.offset;
        info.box = lineAt(i, idx);
        info.offset = (int)idx.value;

        if (info.box != null) {
            Point position = info.box.positionAt(painter, info.offset);
            info.x = position.x;
            info.y= position.y;

            Node elem;
            // findNodeAt reuses idx, leaving in it the offset inside elem that the width lookup
            // below reads.
            elem = info.box.findNodeAt(info.offset, idx);
            StyleProps style = new StyleProps();
            // The style resolved with flag 144 supplies the font arguments, so the height follows
            // the font at this position.
            LayoutBox.applyStyle(elem, style, 144, painter);
            painter.setFont( style.tabWidth, style.justification,
                    style.bits, style.lineNumber);

            info.height = painter.getHeight();

            // Only when the end position was moved back one place and the node there is type 1 is
            // the width of that character added.
            if (i + 1 == pos &&
                elem != null &&
                elem.getType() == 1) {
                // a cursor at the very end stands after the last character
                info.x +=
                    painter.charWidth(elem.getTextChars()[(int)idx.value]);
            }
        }
        else {
            // this should happen when document is empty
            info.box = root;
            // With no box, the position is put at the origin of root with the default font height.
            info.x = 0;
            info.y = 0;

            painter.setFont(emptyBounds.tabWidth,
                    emptyBounds.justification, emptyBounds.bits,
                    emptyBounds.lineNumber);

            info.height = painter.getHeight();
        }
    }

    /**
     * Repaints the difference between the old selection (a1, b1) and the new one (a2, b2), whose
     * ends may come in either order. Disjoint ranges are both repainted. Overlapping ranges
     * repaint only between the two lower ends and between the two upper ends. For example, 10..20
     * becoming 10..25 repaints nothing at 10 and then 20..25.
     */
    void invalidateRange(int a1, int b1, int a2, int b2) {
        if (Math.max(a1, b1) < Math.min(a2, b2) ||
            Math.min(a1, b1) > Math.max(a2, b2)) {
            repaintRange(a1, b1);
            repaintRange(a2, b2);
        }
        else {
            repaintRange(Math.min(a1, b1), Math.min(a2, b2));
            repaintRange(Math.max(a1, b1), Math.max(a2, b2));
        }
    }

    /**
     * Sets both ends of the selection and measures the cursor into scratch. The whole viewport is
     * repainted only when scroll is set, a box was found and adjustScroll moved the view.
     * Otherwise only the changed ranges are repainted; adjustScroll is not called when scroll is
     * false.
     */
    public void setSelectionRange(
        int cursor, int anchor, boolean scroll) {
        boolean drawing = painter.startDrawing();
        Assert.assertTrue(cursor <= getTotalLength());
        Assert.assertTrue(anchor <= getTotalLength());
        int oldCursor = cursorPos, oldAnchor = anchorPos;
        anchorPos = anchor;
        cursorPos = cursor;
        updateLine(cursor, scratch);

        if (!scroll ||
            scratch.box == null ||
            !adjustScroll(scratch))
            invalidateRange(oldCursor, oldAnchor, cursor, anchor);
        else
            updateBounds(viewport);

        notifyView();
        if (drawing)
            painter.endDrawing();
    }

    /**
     * Returns false without changing anything when there are no chunks or pos is past the end.
     * With extend, the anchor stays put so the selection stretches to pos.
     */
    public boolean setCursor(int pos, boolean extend) {
        boolean moved = false;
        if (chunks != null) {
            boolean drawing = painter.startDrawing();
            if (pos <= getTotalLength()) {
                int oldCursor = cursorPos;
                int oldAnchor = anchorPos;
                if (!extend)
                    anchorPos = pos;
                cursorPos = pos;
                updateLine(pos, scratch);
                if (adjustScroll(scratch))
                    updateBounds(viewport);
                else
                    invalidateRange(oldCursor, oldAnchor, cursorPos, anchorPos);
                notifyView();
                moved = true;
            }
            if (drawing)
                painter.endDrawing();
        }
        return moved;
    }

    /**
     * The step is clamped to the cursor position, so with cursor 3 and count 5 the cursor moves to
     * 0. Returns false only when the cursor is already at 0.
     */
    public boolean moveCursorLeft(int count, boolean extend) {
        int oldCursor = cursorPos;
        int oldAnchor = anchorPos;
        boolean moved;
        if (cursorPos == 0)
            moved = false;
        else {
            int step = count > cursorPos ? cursorPos : count;
            cursorPos -= step;
            if (!extend)
                anchorPos = cursorPos;
            boolean drawing = painter.startDrawing();
            updateLine(cursorPos, scratch);
            if (adjustScroll(scratch))
                updateBounds(viewport);
            else
                invalidateRange(oldCursor, oldAnchor, cursorPos, anchorPos);
            notifyView();
            if (drawing)
                painter.endDrawing();
            moved = true;
        }
        return moved;
    }

    /**
     * The step is clamped to the remaining length, so with total 10, cursor 8 and count 5 the
     * cursor moves to 10.
     */
    public boolean moveCursorRight(int count, boolean extend) {
        int oldCursor = cursorPos;
        int oldAnchor = anchorPos;
        boolean moved;
        if (cursorPos == getTotalLength())
            moved = false;
        else {
            int step = cursorPos + count > getTotalLength() ? getTotalLength() - cursorPos : count;
            cursorPos += step;
            if (!extend)
                anchorPos = cursorPos;
            boolean drawing = painter.startDrawing();
            updateLine(cursorPos, scratch);
            if (adjustScroll(scratch))
                updateBounds(viewport);
            else
                invalidateRange(oldCursor, oldAnchor, cursorPos, anchorPos);
            notifyView();
            if (drawing)
                painter.endDrawing();
            moved = true;
        }
        return moved;
    }

    /**
     * Moves the cursor down by lines rows and keeps its column, crossing into later boxes that
     * have rows. Returns false when lines is not positive, the cursor is at the end, no box holds
     * the cursor, or the position does not change.
     */
    public boolean moveCursorDownLines(int lines, boolean extend) {
        boolean moved;
        if (lines <= 0)
            moved = false;
        else {
            int oldCursor = cursorPos;
            int oldAnchor = anchorPos;
            if (cursorPos == getTotalLength())
                moved = false;
            else {
                boolean drawing = painter.startDrawing();
                LongHolder skip = new LongHolder();
                LayoutBox line = root.findByOffset(cursorPos, skip);
                if (line != null) {
                    // lineStart is the document position of the box start, and rowStart is the
                    // offset of the current row inside the box.
                    int lineStart = cursorPos - (int)skip.value;
                    int rowStart = 0;
                    int row = 0;
                    int column;
                    // find the row and column of the cursor within the line
                    while (true) {
                        // A cursor past every row gets column 0 and a row equal to the row count.
                        if (row >= line.getLineCount()) {
                            column = 0;
                            break;
                        }
                        if (skip.value < line.getExtentFor(row)) {
                            column = (int)skip.value;
                            break;
                        }
                        skip.value -= line.getExtentFor(row);
                        rowStart += line.getExtentFor(row);
                        row++;
                    }

                    LayoutBox next;
                    for (; row + lines >= line.getLineCount(); line = next) {
                        for (next = line.findRightNeighbor(); next != null && next.getLineCount() == 0; next = next.findRightNeighbor())
                            ;
                        // With no later box, the target becomes the last row of the current box.
                        if (next == null) {
                            lines = line.getLineCount() - row - 1;
                            break;
                        }
                        lines -= line.getLineCount() - row;
                        lineStart = next.getStartOffset();
                        row = 0;
                        rowStart = 0;
                    }

                    while (lines > 0) {
                        lines--;
                        rowStart = line.getExtentFor(row) + rowStart;
                        row++;
                    }

                    // The column is limited to the target row's extent, so a shorter row puts the
                    // cursor at its end.
                    cursorPos = (line.getExtentFor(row) < column ? line.getExtentFor(row) : column) + (lineStart + rowStart);
                    if (cursorPos == oldCursor) {
                        if (drawing)
                            painter.endDrawing();
                        return false;
                    }
                    if (!extend)
                        anchorPos = cursorPos;
                    updateLine(cursorPos, scratch);
                    if (adjustScroll(scratch))
                        updateBounds(viewport);
                    else
                        invalidateRange(oldCursor, oldAnchor, cursorPos, anchorPos);
                    notifyView();
                    if (drawing)
                        painter.endDrawing();
                    return true;
                }
                if (drawing)
                    painter.endDrawing();
                moved = false;
            }
        }
        return moved;
    }

    /**
     * Moves the cursor up by lines rows and keeps its column, crossing into earlier boxes that
     * have rows. When no earlier box exists, it stops at the first row. Returns false at position
     * 0, when no box holds the cursor, or when the position does not change.
     */
    public boolean moveCursorUpLines(int lines, boolean extend) {
        int oldCursor = cursorPos;
        int oldAnchor = anchorPos;
        boolean moved;
        if (cursorPos == 0)
            moved = false;
        else {
            boolean drawing = painter.startDrawing();
            LongHolder skip = new LongHolder();
            LayoutBox line = root.findByOffset(cursorPos, skip);
            if (line != null) {
                int lineStart = cursorPos - (int)skip.value;
                int rowStart = 0;
                int row = 0;
                int column;
                // find the row and column of the cursor within the line
                while (true) {
                    if (row >= line.getLineCount()) {
                        column = 0;
                        break;
                    }
                    if (skip.value < line.getExtentFor(row)) {
                        column = (int)skip.value;
                        break;
                    }
                    skip.value -= line.getExtentFor(row);
                    rowStart += line.getExtentFor(row);
                    row++;
                }

                while (lines > row) {
                    LayoutBox prev;
                    for (prev = line.findLeftNeighbor(); prev != null && prev.getLineCount() == 0; prev = prev.findLeftNeighbor())
                        ;
                    if (prev == null) {
                        lines = row;
                        break;
                    }
                    row++;
                    lines -= row;
                    lineStart = prev.getStartOffset();
                    row = prev.getLineCount() - 1;
                    // rowStart of the last row is the box's total extent minus that row's extent.
                    rowStart = prev.getExtent() - prev.getExtentFor(row);
                    line = prev;
                }

                while (lines > 0) {
                    lines--;
                    row--;
                    rowStart -= line.getExtentFor(row);
                }

                // As when moving down, a shorter row puts the cursor at its end.
                cursorPos = (line.getExtentFor(row) < column ? line.getExtentFor(row) : column) + (lineStart + rowStart);
                if (cursorPos == oldCursor) {
                    if (drawing)
                        painter.endDrawing();
                    return false;
                }
                if (!extend)
                    anchorPos = cursorPos;
                updateLine(cursorPos, scratch);
                if (adjustScroll(scratch))
                    updateBounds(viewport);
                else
                    invalidateRange(oldCursor, oldAnchor, cursorPos, anchorPos);
                notifyView();
                if (drawing)
                    painter.endDrawing();
                return true;
            }
            if (drawing)
                painter.endDrawing();
            moved = false;
        }
        return moved;
    }

    // scrolls so that the position described by info is visible
    public boolean adjustScroll(LayoutMetrics info) {
        boolean result = true;
        boolean changed;
        if (offset.y != 0 && getContentHeight() <= viewport.getHeight()) {
            offset.y = 0;
            changed = true;
        }
        else
            changed = false;
        if (offset.x != 0 && getContentWidth() <= viewport.getWidth()) {
            offset.x = 0;
            changed = true;
        }

        Rectangle visible = new Rectangle(getOffsetX(), getOffsetY(), viewport.getWidth(), viewport.getHeight());
        int y = info.box.getContentTop();
        int lineHeight = info.height;
        int chars = 0;
        // Finds the row holding info.offset, to get its top and its height. For example, with row
        // extents 10 and 8 and offset 12, y moves past row 0 and lineHeight becomes row 1's
        // height.
        for (int row = 0; row < info.box.getLineCount(); row++) {
            lineHeight = info.box.getHeightFor(row);
            chars += info.box.getExtentFor(row);
            if (chars > info.offset)
                break;
            y += lineHeight;
        }

        // The horizontal shift is exactly the amount x lies outside the view and is not clamped.
        if (info.x > visible.right) {
            offset.x += info.x - visible.right;
            changed = true;
        }
        else if (info.x < visible.left) {
            offset.x += info.x - visible.left;
            changed = true;
        }

        // A row below the view scrolls until the row's bottom meets the view's bottom, and a row
        // above it scrolls until its top meets the view's top.
        if (y + lineHeight > visible.bottom) {
            offset.y += y + lineHeight - visible.bottom;
            if (offset.y > getContentHeight() - viewport.getHeight()) {
                offset.y = getContentHeight() - viewport.getHeight();
                if (offset.y < 0)
                    offset.y = 0;
            }
        }
        else if (y < visible.top) {
            offset.y += y - visible.top;
            if (offset.y > getContentHeight() - viewport.getHeight()) {
                offset.y = getContentHeight() - viewport.getHeight();
                if (offset.y < 0)
                    offset.y = 0;
            }
        }
        else
            result = changed;

        return result;
    }

    /**
     * Loads node with ownership, so a later clear or document change detaches it.
     */
    public boolean setDocument(Node node) {
        return setDocument(node, true);
    }

    /**
     * Replaces the document: the old one is cleared first, the new box tree is built, and it is
     * laid out when mode is non-zero. A failed build or layout clears everything again and returns
     * false. On success the cursor and anchor are reset to 0 and measured into scratch. Nothing is
     * repainted here.
     */
    public boolean setDocument(Node node, boolean owns) {
        boolean done = false;
        clear();
        chunks = node;
        ownsChunks = owns;
        root = new LayoutBuilder().build(node);
        if (root == null)
            clear();
        else {
            boolean drawing = painter.startDrawing();
            if (mode != 0) {
                root.setSize(mode, 1000);
                if (!root.layout(painter)) {
                    if (drawing)
                        painter.endDrawing();
                    clear();
                    return done;
                }
            }
            else
                root.setSize(1000, 1000);
            anchorPos = 0;
            cursorPos = 0;
            updateLine(0, scratch);
            if (drawing)
                painter.endDrawing();
            done = true;
        }
        return done;
    }

    /**
     * Lays the tree out again at width mode, then keeps the cursor in view and clamps offset.y for
     * content that may have shrunk. A failed layout clears the document and returns false, and no
     * root returns true. It does not repaint.
     */
    public boolean reflow() {
        if (root != null) {
            boolean drawing = painter.startDrawing();
            root.setSize(mode, 0);
            if (!root.layout(painter)) {
                clear();
                if (drawing)
                    painter.endDrawing();
                return false;
            }
            updateLine(cursorPos, scratch);
            adjustScroll(scratch);
            if (offset.y > getContentHeight() - viewport.getHeight()) {
                offset.y = getContentHeight() - viewport.getHeight();
                if (offset.y < 0)
                    offset.y = 0;
            }
            if (drawing)
                painter.endDrawing();
        }
        return true;
    }

    /**
     * Drops the box tree and the chunks, detaching the chunks only if owned, and resets the scroll
     * and selection. It does not repaint.
     */
    public void clear() {
        if (root != null) {
            root.clear();
            root = null;
        }
        if (chunks != null) {
            if (ownsChunks)
                chunks.detach();
            chunks = null;
        }
        offset.x = 0;
        offset.y = 0;
        anchorPos = 0;
        cursorPos = 0;
    }

    /**
     * Scrolls so the line holding pos sits at the top, clamped to the scrollable range, then
     * repaints and shows the cursor. Position 0 returns to the origin. x is reset only when the
     * root's width equals the viewport width.
     */
    public void scrollToPosition(int pos) {
        if (root != null) {
            boolean drawing = painter.startDrawing();
            if (pos != 0) {
                Point position = root.positionAt(painter, pos);
                offset.y = position.y;
                if (offset.y > getContentHeight() - viewport.getHeight()) {
                    offset.y = getContentHeight() - viewport.getHeight();
                    if (offset.y < 0)
                        offset.y = 0;
                }
                if (root.getWidth() == viewport.getWidth())
                    offset.x = 0;
            }
            else {
                offset.x = 0;
                offset.y = 0;
            }
            updateBounds(viewport);
            notifyView();
            if (drawing)
                painter.endDrawing();
        }
    }

    // selects the nearest link above the last visible position
    public boolean scrollToPreviousLine(BooleanHolder boundary) {
        boolean drawing = painter.startDrawing();
        boundary.value = false;
        int first = getFirstVisiblePosition();
        boolean found;
        if (first == -1) {
            if (drawing)
                painter.endDrawing();
            found = false;
        }
        else {
            updateLine(first, new LayoutMetrics());
            Rectangle visible = new Rectangle(getOffsetX(), getOffsetY(), viewport.getWidth(), viewport.getHeight());
            LayoutMetrics startInfo = new LayoutMetrics();
            LayoutMetrics endInfo = new LayoutMetrics();
            int last = getLastVisiblePosition();
            if (last != -1) {
                // With a visible selection, the search starts before it so the current link is not
                // picked again. A result of 0 from classifyPoint starts the search at the
                // selection's last position, while 1, 2 or 3 start it just before the selection.
                if (selectionLength() > 0) {
                    int selStart = selectionStart();
                    int selEnd = selectionLength() + selStart;
                    if (selEnd > getFirstVisiblePosition() && selStart <= last) {
                        int where = classifyPoint(selStart, selEnd - selStart);
                        if (where != 3 && where != 2 && where != 1)
                            last = selEnd - 1;
                        else if (selStart > 0)
                            last = selStart - 1;
                    }
                }
                LongHolder skip = new LongHolder();
                Node node = chunkAt(last, skip);
                // pos starts at the start of the node holding last. The node is switched before
                // the decrement, so pos always moves to the start of the new node.
                for (int pos = (int)(last - skip.value); pos >= first; pos -= node.getLength()) {
                    if (node.containsLink()) {
                        TagAttributes span = getAnchorAt(pos);
                        updateLine(span.start, startInfo);
                        updateLine(span.start + span.length - 1, endInfo);
                        // The link must overlap the view vertically, and its two ends are ordered
                        // by x because a wrapped span can end left of where it starts.
                        if (startInfo.y < visible.bottom && endInfo.y + endInfo.height > visible.top) {
                            int left = startInfo.x;
                            int right = endInfo.x;
                            if (left > right) {
                                right = startInfo.x;
                                left = endInfo.x;
                            }
                            if (left < visible.right && right > visible.left) {
                                boolean scrolled = adjustScroll(startInfo);
                                setSelectionRange(span.start + span.length, span.start, false);
                                if (scrolled) {
                                    updateBounds(viewport);
                                    notifyView();
                                }
                                if (drawing)
                                    painter.endDrawing();
                                return true;
                            }
                        }
                        else if (endInfo.y + endInfo.height <= visible.top)
                            break;
                    }
                    node = node.getPreviousInDocument();
                    if (node == null)
                        break;
                }
                if (node == null)
                    boundary.value = true;
                if (drawing)
                    painter.endDrawing();
                return false;
            }
            if (drawing)
                painter.endDrawing();
            found = false;
        }
        return found;
    }

    // selects the nearest link below the first visible position
    public boolean scrollToNextLine(BooleanHolder boundary) {
        boolean drawing = painter.startDrawing();
        int last = getLastVisiblePosition();
        if (last != -1) {
            boundary.value = false;
            LayoutMetrics lastInfo = new LayoutMetrics();
            updateLine(last, lastInfo);
            Rectangle visible = new Rectangle();
            visible.left = getOffsetX();
            visible.top = getOffsetY();
            visible.right = getOffsetX() + viewport.getWidth();
            int lastTop = lastInfo.y;
            visible.bottom = lastInfo.height + lastTop;
            int first = getFirstVisiblePosition();
            int pos;
            if (selectionLength() != 0) {
                pos = selectionStart();
                int selEnd = selectionLength() + pos;
                if (selEnd > first && pos <= getLastVisiblePosition()) {
                    int where = classifyPoint(pos, selEnd - pos);
                    // Results 3, 2 or 0 start after the selection. Result 1 keeps the selection
                    // start, and a selection out of view starts at the first visible position.
                    if (where == 3 || where == 2 || where == 0)
                        pos = selEnd;
                }
                else
                    pos = first;
            }
            else
                pos = first;

            LayoutMetrics startInfo = new LayoutMetrics();
            LayoutMetrics endInfo = new LayoutMetrics();
            LongHolder skip = new LongHolder();
            Node node = chunkAt(pos, skip);
            while (pos < last) {
                if (node.containsLink()) {
                    TagAttributes span = getAnchorAt(pos);
                    Assert.assertTrue(span != null);
                    updateLine(span.start, startInfo);
                    updateLine(span.start + span.length - 1, endInfo);
                    if (startInfo.y < visible.bottom && endInfo.y + endInfo.height > visible.top) {
                        int left = startInfo.x;
                        int right = endInfo.x;
                        if (left > right) {
                            right = startInfo.x;
                            left = endInfo.x;
                        }
                        // The area's right and left edges come from getBottomRight and getTopLeft.
                        if (left < visible.getBottomRight().x && right > visible.getTopLeft().x) {
                            boolean scrolled = adjustScroll(endInfo);
                            setSelectionRange(span.start + span.length, span.start, false);
                            if (scrolled) {
                                updateBounds(viewport);
                                notifyView();
                            }
                            if (drawing)
                                painter.endDrawing();
                            return true;
                        }
                    }
                    else if (startInfo.y >= visible.bottom)
                        break;
                }
                // Moves pos to the start of the next node. skip is cleared because every later
                // node is entered at its start.
                pos = (int)(pos + (node.getLength() - skip.value));
                skip.value = 0L;
                node = node.getNextInDocument();
            }
            if (node == null)
                boundary.value = true;
            if (drawing)
                painter.endDrawing();
            return false;
        }
        if (drawing)
            painter.endDrawing();
        return false;
    }

    /**
     * Resizes the viewport. With doScroll, mode takes the new width and layout runs again only
     * when the width changed to a non-zero value. Otherwise adjustScroll is run again on the
     * stored cursor metrics. No path here repaints.
     */
    public void setViewportSize(int width, int height, boolean doScroll) {
        boolean reflow = false;
        if (doScroll) {
            // layout may change only on word wrap
            if (width != viewport.getWidth() && width != 0)
                reflow = true;
            mode = width;
        }

        viewport.setSize(width, height);
        if (reflow)
            reflow();
        else {
            boolean drawing;
            if (root != null) {
                drawing = painter.startDrawing();
                adjustScroll(scratch);
                if (drawing)
                    painter.endDrawing();
            }
        }
    }

    /**
     * Finds the run of non-delimiter characters around text[offset], which must lie inside text,
     * and returns its start and count through the holders. A delimiter at offset gives count 0
     * with start at offset. For example, "ab cd" with offset 4 gives start 3 and count 2.
     */
    public static void findWord(int offset, char[] text,
       LongHolder start, LongHolder count) {
        Assert.assertTrue(offset < text.length);
        count.value = 0;
        start.value = offset;

        int prefixLen = offset;
        int suffixLen = offset;

        if (isDelimiter(text[offset]))
            return;

        while (prefixLen >= 0 && !isDelimiter(text[prefixLen]))
            prefixLen--;

        // The scan stops on a delimiter or at -1, and one step forward is the word's first
        // character.
        prefixLen++;    // so it stops right in the beginning of the word

        // until the end of buffer is reached or white space is hit
        while (suffixLen < text.length && !isDelimiter(text[suffixLen]))
            suffixLen++;

        start.value = prefixLen;
        count.value = suffixLen - prefixLen;
    }

    /**
     * Single characters that isDelimiter treats as word boundaries.
     */
    static char [] punctuation =
    { ' ', ',', '.', '(', ')', ';',
      '.', '!', '?', ':',   '[', ']', '/', '\"', '*', '\u00A1',
      '\u00AB', '\u00BB', '\u00BF' };

    /**
     * Inclusive lower and upper bounds, taken in pairs, of character codes that also count as
     * boundaries.
     */
    static int [] symbolRanges =
    { 9632, 9727, 8192, 8303 };

    /**
     * Returns true for any listed character or any code inside one of the symbolRanges pairs.
     */
    public static boolean isDelimiter(char buffer) {
        for (int i=0; i<punctuation.length; i++)
            if (punctuation[i] == buffer)
                return true;
        for (int i=0; i<symbolRanges.length; i+=2)
            if (buffer >= symbolRanges[i] && buffer <= symbolRanges[i+1])
                return true;

        return false;
    }

    // returns the text position at the given view point, -1 if none
    public int offsetAtPoint(int x, int y, boolean nearest) {
        int result = 0;
        if (root != null) {
            boolean drawing = painter.startDrawing();
            int docX = getOffsetX() + x;
            int docY = y + getOffsetY();
            int localX = docX - viewport.left;
            int localY = docY - viewport.top;
            if (root != null)
                result = 1;
            Assert.assertTrue(result != 0);
            HitResult hit = new HitResult();
            LayoutBox line = root.hitTest(painter, localX, localY, hit, nearest);
            if (line == null) {
                if (drawing)
                    painter.endDrawing();
                result = -1;
            }
            else {
                int pos = line.getStartOffset();
                // Adds the lengths of the nodes before the hit node to the box start. For example,
                // a box starting at 40 with nodes of lengths 5 and 7 before the hit node and hit
                // offset 2 gives 54.
                for (Node n = line.getElement(); n != hit.element; n = LayoutBox.findNextNode(n, null))
                    pos += n.getLength();
                result = hit.offset + pos;
                if (drawing)
                    painter.endDrawing();
            }
        }
        return result;
    }

    // looks up an attribute on the node at pos or its ancestors
    public String getAttributeAt(int pos, int attribute) {
        Node node = chunkAt(pos, new LongHolder());
        String value;
        for (value = null; value == null && node != null; value = node.getAttribute(attribute), node = node.getParent())
            ;
        return value;
    }

    /**
     * Returns the span of the nearest type-7 ancestor of the node at pos, with its attribute 1 as
     * link and attribute 2 as name, or null when there is no such ancestor or no node.
     */
    public TagAttributes getAnchorAt(int pos) {
        LongHolder skip = new LongHolder();
        Node node = chunkAt(pos, skip);
        if (node != null) {
            Node ancestor = node;
            do {
                if (ancestor.getType() == 7) {
                    TagAttributes span = new TagAttributes();
                    span.start = pos;
                    // start becomes the start of the node holding pos, and the backward walk then
                    // extends start and length over earlier nodes until the ancestor.
                    span.start = (int)(span.start - skip.value);
                    span.length = node.getLength();
                    for (Node n = node.getPreviousInDocument(); n != ancestor; n = n.getPreviousInDocument()) {
                        span.start -= n.getLength();
                        span.length += n.getLength();
                    }
                    Node n;
                    for (n = ancestor; n.getLastChild() != null; n = n.getLastChild())
                        ;
                    // The length is extended from the ancestor's deepest last descendant back to
                    // the node, covering the rest of the anchor. For example, children of lengths
                    // 3, 4 and 2 with pos inside the middle one starting at 10 give start 7 and
                    // length 9.
                    for (; n != node; n = n.getPreviousInDocument())
                        span.length += n.getLength();
                    span.link = ancestor.getAttribute(1);
                    span.name = ancestor.getAttribute(2);
                    return span;
                }
                ancestor = ancestor.getParent();
            } while (ancestor != null);
            return null;
        }
        return null;
    }

    /**
     * Returns the word around pos, joined across neighboring type-1 nodes until a block node or a
     * node that is not wholly word. Returns null when pos is in no node, in a node that is not
     * type 1, or on a delimiter.
     */
    public TagAttributes getWordAt(int pos) {
        LongHolder skip = new LongHolder();
        Node node = chunkAt(pos, skip);
        TagAttributes span;
        if (node == null)
            span = null;
        else if (node.getType() != 1)
            span = null;
        else {
            LongHolder wordStart = new LongHolder();
            LongHolder wordLength = new LongHolder();
            findWord((int)skip.value, node.getTextChars(), wordStart, wordLength);
            if (wordLength.value == 0L)
                span = null;
            else {
                // Turns the word's start inside the node into a document position. For example,
                // node start 100, pos 105 and a word starting at 3 in the node give 103.
                int start = (int)(pos - (skip.value - wordStart.value));
                int end = (int)(start + wordLength.value);
                // the word may continue in the preceding text nodes
                if (wordStart.value == 0L) {
                    for (Node prev = node.getPreviousInDocument(); prev != null; prev = prev.getPreviousInDocument()) {
                        if (prev.getType() == 1) {
                            if (prev.getLength() != 0) {
                                LongHolder partStart = new LongHolder();
                                LongHolder partLength = new LongHolder();
                                // Each earlier type-1 node adds its trailing word. The walk stops
                                // once that part is shorter than the node, meaning a delimiter
                                // ended it. Empty nodes and non-block nodes of other types are
                                // passed over.
                                findWord(prev.getLength() - 1, prev.getTextChars(), partStart, partLength);
                                start = (int)(start - partLength.value);
                                if (partLength.value < prev.getLength())
                                    break;
                            }
                        }
                        else if (prev.isBlock())
                            break;
                    }
                }
                // the word may continue in the following text nodes
                long nodeLength = node.getLength();
                long startInNode = wordStart.value;
                // Only a word that reaches the node's end can continue into later nodes, which add
                // their leading words by the same rules.
                if (nodeLength == wordLength.value + startInNode) {
                    for (Node next = node.getNextInDocument(); next != null; next = next.getNextInDocument()) {
                        if (next.getType() == 1) {
                            if (next.getLength() != 0) {
                                LongHolder partStart = new LongHolder();
                                LongHolder partLength = new LongHolder();
                                findWord(0, next.getTextChars(), partStart, partLength);
                                end = (int)(end + partLength.value);
                                if (partLength.value < next.getLength())
                                    break;
                            }
                        }
                        else if (next.isBlock())
                            break;
                    }
                }
                if (end == start)
                    span = null;
                else {
                    span = new TagAttributes();
                    span.start = start;
                    span.length = end - start;
                    span.link = null;
                    span.name = null;
                }
            }
        }
        return span;
    }

    /**
     * Returns the view coordinates of pos: the content position moved by the viewport origin and
     * back by the scroll offset. A root must exist.
     */
    public Point getPointAt(int pos) {
        Assert.assertTrue(root != null);
        Point point = root.positionAt(painter, pos);
        point.x += viewport.left - getOffsetX();
        point.y += viewport.top - getOffsetY();
        return point;
    }

    public int getContentHeight() {
        return root != null ? root.getHeight() : 0;
    }

    public int getContentWidth() {
        return root != null ? root.getWidth() : 0;
    }

    public int getOffsetX() {
        return offset.x;
    }

    public int getOffsetY() {
        return offset.y;
    }

    /**
     * Upper bound for the cursor and anchor; 0 without a root.
     */
    public int getTotalLength() {
        return root != null ? root.getExtent() : 0;
    }

    /**
     * Returns the first position shown at or below the top of the view, searching boxes from the
     * deepest one at the top edge that overlap the view horizontally. Returns 0 without a root,
     * and the total length when nothing qualifies.
     */
    public int getFirstVisiblePosition() {
        int result;
        if (root == null)
            result = 0;
        else {
            boolean drawing = painter.startDrawing();
            for (LayoutBox line = root.findDeepestAtY(getOffsetY()); line != null; line = line.getNextNode()) {
                if (line.getContentLeft() + line.getWidth() >= getOffsetX() && line.getContentLeft() <= getOffsetX() + getViewportWidth()) {
                    int rows = line.getLineCount();
                    int y = line.getContentTop();
                    int pos = 0;
                    for (int row = 0; row < rows; row++) {
                        if (y >= getOffsetY()) {
                            for (; pos < line.getExtentFor(row); pos++) {
                                Point point = line.positionAt(painter, pos);
                                if (point.x >= getOffsetX() && point.x <= getOffsetX() + getViewportWidth())
                                    break;
                            }
                            result = pos + line.getStartOffset();
                            if (drawing)
                                painter.endDrawing();
                            return result;
                        }
                        y += line.getHeightFor(row);
                        pos = line.getExtentFor(row) + pos;
                    }
                }
            }
            if (drawing)
                painter.endDrawing();
            result = getTotalLength();
        }
        return result;
    }

    /**
     * Walks leaf boxes backward from the last one, keeping pos at the start of the current leaf.
     * In the first leaf that overlaps the view, it steps back one character at a time until a
     * position lies inside the view. Returns -1 when none is found.
     */
    public int getLastVisiblePosition() {
        boolean drawing = painter.startDrawing();
        LayoutBox box = this.root;
        Rectangle visible = new Rectangle(getOffsetX(), getOffsetY(), viewport.getWidth(), viewport.getHeight());
        int pos = getTotalLength();
        while (box != null) {
            if (box.getLastChild() != null) {
                box = box.getLastChild();
                continue;
            }
            pos -= box.getExtent();
            Rectangle clip = visible.intersect(box.left, box.top, box.right, box.bottom);
            if (clip.getWidth() != 0 && clip.getHeight() != 0) {
                int length = box.getExtent();
                int y = box.getContentTop();
                int rows = box.getLineCount();
                while (true) {
                    int row = rows - 1;
                    if (rows == 0 || visible.bottom >= y)
                        break;
                    y -= box.getHeightFor(row);
                    length -= box.getExtentFor(row);
                    rows = row;
                }
                search: {
                    Point point;
                    do {
                        if (length == 0)
                            break search;
                        length--;
                        point = box.positionAt(painter, length);
                    } while (!visible.contains(point.x, point.y));
                    if (drawing)
                        painter.endDrawing();
                    return pos + length;
                }
            }
            while (true) {
                if (box.getPrevSibling() != null) {
                    box = box.getPrevSibling();
                    break;
                }
                box = box.getParent();
                if (box == null)
                    break;
                // On climbing to a parent, pos drops by the nodes between the parent's element and
                // its first child's, so it matches the parent's own start.
                for (Node n = box.getElement(); n != box.getFirstChild().getElement(); n = n.getNextInDocument())
                    pos -= n.getLength();
            }
        }
        if (drawing)
            painter.endDrawing();
        return -1;
    }

    /**
     * Repaints every box row that [min(a, b), max(a, b)) touches, one box at a time, with each
     * rectangle one pixel wider on each side than the box. For example, with rows of extent 10 and
     * 10, skip 12 and remaining 5, row 0 is skipped and only row 1 is repainted.
     */
    void repaintRange(int a, int b) {
        if (a != b) {
            int min = Math.min(a, b);
            int remaining = Math.max(a, b) - min;
            LongHolder skip = new LongHolder();
            LayoutBox line = lineAt(min, skip);
            while (remaining > 0) {
                Assert.assertTrue(line != null);
                int x = viewport.left - getOffsetX() + line.getContentLeft();
                int viewTop = viewport.top - getOffsetY();
                int y = line.getContentTop() + viewTop;
                int lineWidth = line.getWidth();
                int height = 0;
                int left = x - 1;
                int width = lineWidth + 2;
                for (int row = 0; row < line.getLineCount(); row++) {
                    if (line.getExtentFor(row) < skip.value) {
                        skip.value -= line.getExtentFor(row);
                        y += line.getHeightFor(row);
                    }
                    else {
                        height += line.getHeightFor(row);
                        if (remaining < line.getExtentFor(row) - skip.value) {
                            remaining = 0;
                            break;
                        }
                        remaining = (int)(remaining - (line.getExtentFor(row) - skip.value));
                        skip.value = 0L;
                    }
                }
                updateBounds(new Rectangle(left, y, width, height));
                line = line.getNextNode();
            }
        }
    }

    // Repaints the given area of the viewport
    public void updateBounds(Rectangle dirty) {
        boolean drawn = painter.startDrawing();

        // this will be used to clip all drawings
        Rectangle bounds = dirty.intersect(this.viewport.left, this.viewport.top,
                this.viewport.right, this.viewport.bottom);
        view.clipRect(bounds.left, bounds.top,
                bounds.right, bounds.bottom);
        view.eraseRect(bounds.left, bounds.top,
               bounds.right, bounds.bottom);

        // virtual offsets here
        int left = dirty.left - viewport.left + getOffsetX();
        int top  = dirty.top - viewport.top + getOffsetY();

        if (root != null)
            root.paint(new Rectangle(left, top, dirty.getWidth(), dirty.getHeight()),
                       this.painter);

        if (drawn)
            painter.endDrawing();
    }

    /**
     * Shows the cursor where the last updateLine on scratch placed it, converted to view
     * coordinates, so scratch must be measured first.
     */
    void notifyView() {
        view.showCursor(scratch.x + viewport.left - getOffsetX(),
                scratch.y + viewport.top - getOffsetY(), scratch.height);
    }

    /**
     * Twice the default font's height. It also leaves the painter set to the default font.
     */
    int getMinHeight() {
        painter.setFont(emptyBounds.tabWidth, emptyBounds.justification,
                emptyBounds.bits, emptyBounds.lineNumber);
        return painter.getHeight() << 1;
    }

    /**
     * Returns the shared object itself, so changes made by the caller affect the empty-document
     * font and getMinHeight.
     */
    public StyleProps getDefaultStyle() {
        return emptyBounds;
    }

    public int getViewportX() {
        return viewport.left;
    }

    public int getViewportY() {
        return viewport.top;
    }

    public int getViewportWidth() {
        return viewport.getWidth();
    }

}
