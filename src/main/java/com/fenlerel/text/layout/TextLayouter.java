/*
 * Paints a laid-out block's runs line by line through a RunPainter, placing the left-to-right and
 * right-to-left segments of mixed-direction text. layoutRuns walks the block's LineInfo list and
 * layoutLine positions each line and splits it with findRunBoundary. measureForward measures a
 * segment ahead without moving anything, and drawRuns or drawRunsReversed paint it. The shared
 * RunCursor is the moving state: layoutRuns and the draw methods advance it, so lines must be
 * handled in order from the block's start. Each text measurement sets the Typesetter font first,
 * because measureText uses whichever font was set last.
 */
package com.fenlerel.text.layout;

import com.fenlerel.debug.Assert;
import com.fenlerel.layout.BlockBox;
import com.fenlerel.layout.LayoutBox;
import com.fenlerel.layout.LineInfo;
import com.fenlerel.layout.Node;
import com.fenlerel.layout.Rectangle;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.layout.Typesetter;

public class TextLayouter {
    BlockBox layoutInfo;
    /**
     * Look-ahead probes copy this cursor's run and offset into a new RunCursor, so measuring or
     * scanning ahead never moves it.
     */
    RunCursor cursor;
    /**
     * Filled once from the block element. columnCount serves as the line direction (0
     * left-to-right, 1 right-to-left), numberingLevel as alignment, lineSpacing as the first-line
     * indent, and flags with indent as height scaling.
     */
    StyleProps lineStyle;
    Typesetter lines;
    boolean singleRun; // if true, then runs will not be broken apart.
    RunPainter painter;
    /**
     * bounds and tmpRun are created on first use and then reused. A painter therefore gets the
     * same StyleProps object on every call, and the same Rectangle on every forward call, and must
     * not keep either.
     */
    Rectangle bounds = null;
    StyleProps tmpRun = null;

    /**
     * create a new layouter to lay out the given box.
     * @param box the laid out block whose runs are drawn.
     * @param lines the typesetter to use for line measuring.
     */
    public TextLayouter(BlockBox box, Typesetter lines, RunPainter painter,
            boolean singleRun) {
        this.layoutInfo = box;
        this.lines = lines;
        this.painter = painter;
        this.singleRun = singleRun;
        cursor = new RunCursor();
        // reset may report failure only for a block with zero extent; otherwise the assertion
        // throws while Assert is enabled.
        Assert.assertTrue(
                cursor.reset(box.getElement(), box.getEndRun()) || box.getExtent() == 0);
        lineStyle = new StyleProps();
        LayoutBox.applyStyle(box.getElement(), lineStyle,
                133125, lines);
    }

    /**
     * False for characters in U+0590–U+06FF, U+0700–U+074F and U+0780–U+07FF, true otherwise, and
     * callers treat true as left-to-right. For example, 'a' gives true and U+0627 gives false,
     * while U+0750 falls in the gap and gives true.
     */
    public static boolean isNonArabic(final char ch) {
        return !((ch >= 0x600 && ch <= 0x6FF) ||
                ( ch >= 0x590 && ch <= 0x5FF) ||
                ( ch >= 0x7C0 && ch <= 0x7FF) ||
                ( ch >= 0x700 && ch <= 0x74F) ||
                ( ch >= 0x780 && ch <= 0x7BF)); 
    }

    /**
     * Weak characters carry no direction. They are everything below 'A' (digits, space, most
     * punctuation) plus the square brackets, so '7' and '[' are weak but 'a' and 'Z' are not.
     */
    static boolean isWeak(final char ch) {
        return ch < 'A' || ch == '[' || ch == ']';
    }

    public static boolean hasOppositeDirection(final boolean ref,
            char[] chars, int start, int len) {
        for (int i = start; i < start + len; i++) {
            if (!isWeak(chars[i]) && isNonArabic(chars[i]) != ref) {
                return true;
            }
        }
        return false;
    }

    /**
     * measure the width of the specified number of characters on the present
     * current position, without moving the cursor position.
     * @param chars number of characters to measure
     * @return width of the specified range of chars.
     */
    int measureForward(int chars) {
        int w = 0;
        // A fresh probe starts at the cursor's run and offset, so the real cursor stays put. The
        // loop crosses run boundaries: for example, chars=5 with 3 left in the current run
        // measures 3 there and 2 in the next run.
        RunCursor probe = new RunCursor();
        probe.reset(cursor.getRun(), null);
        probe.advance(cursor.getOffset());
        while (chars > 0) {
            Node run = probe.getRun();
            int start = probe.getOffset();
            int len = run.getLength() - start;
            if (len > chars) {
                len = chars;
            }
            if (run.getType() == 1) {
                // set the style of the text in order to obtain the correct
                // measure.
                StyleProps s = new StyleProps();
                run.applyStyleTo(s, 1048575);
                s.mergeFrom(lines.getDefaultStyle(), 69840);
                lines.setFont(s.tabWidth, s.justification, s.bits, s.lineNumber);
                w +=  lines.measureText(run.getTextChars(), start, len);
            }
            else {
                // Non-text runs add the width of their layout box, or nothing when findBox finds
                // none.
                LayoutBox box = layoutInfo.findBox(run);
                if (box != null) {
                    w += box.getWidth();
                }
            }
            probe.advance(len);
            chars -= len;
        }
        return w;
    }

    /**
     * Return the number of characters, from the cursor on, that belong to a
     * run in the given direction. The cursor is not moved.
     */
    int findRunBoundary(final boolean ref, int chars) {
        // With singleRun set, the whole remainder is one segment. Otherwise the scan stops at the
        // first strong character of the other direction. end marks the point just past the last
        // strong character in direction ref, and non-text runs count toward offs without moving
        // end.
        if (!singleRun) {
            int end = 0;
            int offs = 0;
            RunCursor probe = new RunCursor();
            probe.reset(cursor.getRun(), null);
            probe.advance(cursor.getOffset());
            final boolean lineLeftToRight = lineStyle.columnCount == 0;
            while (offs < chars) {
                Node run = probe.getRun();
                Assert.assertTrue(run != null);
                if (run.getType() == 1) {
                    char ch = run.getTextChars()[probe.getOffset()];
                    if (!isWeak(ch)) {
                        // Example on a left-to-right line. For 'ab 12 ' followed by a Hebrew
                        // letter with ref=true, the switch is met at 6 and 6 is returned, so ' 12
                        // ' stays with 'ab'. For two Hebrew letters, ' 1 ', 'a' with ref=false,
                        // end is 2 and 2 is returned, so ' 1 ' joins the next left-to-right
                        // segment.
                        if (isNonArabic(ch) != ref) {
                            // weak chars before the change stay with the run
                            // only when it has the paragraph's direction.
                            if (ref == lineLeftToRight) {
                                return offs;
                            }
                            return end;
                        }
                        end = offs + 1;
                    }
                }
                offs += 1;
                probe.advance(1);
            }
            chars = offs;
        }
        return chars;
    }

    public RunCursor getCursor() {
        return cursor;
    }

    Rectangle obtainBounds(int x, int y, int w, int h) {
        if (bounds == null) {
            bounds = new Rectangle(x, y, w, h);
        }
        else {
            bounds.setPosition(x, y);
            bounds.setSize(w, h);
        }
        return bounds;
    }

    /**
     * layout the runs that cover the lines from first to first + nlines.
     * This is used when scrolling a box to quickly layout newly rendered
     * portions.
     */
    public void layoutRuns(int first, int nlines) {
        Assert.assertTrue(first < layoutInfo.getLineCount());
        Assert.assertTrue(first + nlines <= layoutInfo.getLineCount());
        int h;
        int y;
        int x = layoutInfo.getContentLeft();
        y = layoutInfo.getContentTop();
        h = 0;
        // advance the cursor to skip what's not under this rectangle.
        for (int i = 0; i < first + nlines; i++) {
            LineInfo line = (LineInfo)layoutInfo.lineInfos.elementAt(i);
            if (i >= first) {
                layoutLine(x, y + h, line, i == 0);
            }
            else {
                cursor.advance(line.length);
            }
            h += line.height;
        }
    }

    void drawRuns(int chars, int baseline, int x, int y, int h) {
        while (chars > 0) {
            Node run = cursor.getRun();
            int start = cursor.getOffset();
            int len = run.getLength() - start;
            if (len > chars) {
                len = chars;
            }
            int w = 0;
            StyleProps s = obtainTmpRun();
            run.applyStyleTo(s, 1048575);
            s.mergeFrom(lines.getDefaultStyle(), 1048575);
            if (run.getType() == 1) {
                // set the style of the text in order to obtain the correct
                // measure.
                int runBaseline = baseline + measureRuns(run, lines);
                // measureRuns may set other fonts on the Typesetter, so the run's own font is set
                // after it and before measureText.
                lines.setFont(s.tabWidth, s.justification, s.bits, s.lineNumber);
                w =  lines.measureText(run.getTextChars(), start, len);
                Rectangle bounds = obtainBounds(x, y, w, h);
                painter.paintRun(s, bounds, runBaseline, run.getTextChars(),
                        start, len, true);
            }
            else if (run.getLength() > 0) {
                LayoutBox box = layoutInfo.findBox(run);
                if (box != null) {
                    w = box.getWidth();
                }
                // Non-text runs are painted with zero width and null chars, but x still moves past
                // the box width.
                Rectangle bounds = obtainBounds(x, y, 0, h);
                painter.paintRun(s, bounds, baseline, null, 0, 0, true);
            }
            x += w;
            cursor.advance(len);
            chars -= len;
        }
    }

    void layoutLine(int x, int y, LineInfo line, boolean first) {
        int h = line.height;
        int width = line.width;
        StyleProps style = lineStyle;
        if (first) {
            // The first-line indent narrows the line in both directions but shifts x only on lines
            // whose columnCount is not 1.
            int indent = layoutInfo.toPixels(style.lineSpacing);
            width -= indent;
            if (style.columnCount != 1) {
                x += indent;
            }
        }
        // Alignment shifts x by the free space, which is box width minus line width: value 1
        // shifts by all of it and value 2 by half. For example, widths 300 and 240 give a shift of
        // 30 for value 2. Other values shift by the full amount, and only on right-to-left lines.
        switch (style.numberingLevel) {
        case 0:
            break;
        case 1:
            x += layoutInfo.getWidth() - width;
            break;
        case 2:
            x += (layoutInfo.getWidth() - width) / 2;
            break;
        default:
            // correct horizontal justification based on line direction.
            if (style.columnCount == 1) {
                x += layoutInfo.getWidth() - width;
            } // else keep the default //
        }
        // scale the height handed to the painter.
        if ((lineStyle.flags & 0x800) != 0) {
            switch (lineStyle.indent) {
            case 0:
                break;
            case 1:
                h = (h * 2)/3;
                break;
            case 2:
                h >>= 1;
                break;
            }
        }
        else {
            Assert.assertTrue(false);
            h = (h * 2)/3;
        }
        int chars = line.length;
        if (lineStyle.columnCount == 0) {
            // left-to-right line: alternate left-to-right and right-to-left
            // segments.
            while (chars > 0) {
                int len = findRunBoundary(true, chars);
                // skipw is the width of the left-to-right segment and is needed only when a
                // right-to-left segment follows. drawRuns does not move this x, so x is stepped
                // past that segment and then past the right-to-left one, whose right edge
                // drawRunsReversed starts from. Example: x=10 with widths 40 and 20 draws the
                // first segment from 10, then x becomes 70 and the reversed segment fills 50 to
                // 70.
                int skipw = len < chars ? measureForward(len) : 0;
                drawRuns(len, line.baseline, x, y, h); // L.
                chars -= len;
                len = findRunBoundary(false, chars);
                x += skipw;
                x += measureForward(len);
                drawRunsReversed(len, line.baseline, x, y, h); // R.
                chars -= len;
            }
        }
        else {
            Assert.assertTrue(lineStyle.columnCount == 1);
            // right-to-left line: alternate right-to-left and left-to-right
            // segments.
            while (chars > 0) {
                // Mirror of the loop above: x steps left past the right-to-left segment and past
                // the following left-to-right one, which is then drawn forward from its left edge.
                int len = findRunBoundary(false, chars);
                int skipw = len < chars ? measureForward(len) : 0;
                drawRunsReversed(len, line.baseline, x, y, h);
                chars -= len;
                len = findRunBoundary(true, chars);
                x -= skipw;
                x -= measureForward(len);
                drawRuns(len, line.baseline, x, y, h);
                chars -= len;
            }
        }
    }

    StyleProps obtainTmpRun() {
        if (tmpRun == null) {
            tmpRun = new StyleProps();
        }
        tmpRun.reset();
        return tmpRun;
    }

    /**
     * Runs are still taken in logical order from the cursor, but each one is placed left of the
     * one before. A run of width w therefore covers x−w to x, and each call gets its own new
     * Rectangle.
     */
    void drawRunsReversed(int chars, int baseline, int x, int y, int h) {
        while (chars > 0) {
            Node run = cursor.getRun();
            int start = cursor.getOffset();
            int len = run.getLength() - start;
            if (len > chars) {
                len = chars;
            }
            int w = 0;
            StyleProps s = obtainTmpRun();
            run.applyStyleTo(s, 1048575);
            s.mergeFrom(lines.getDefaultStyle(), 1048575);
            if (run.getType() == 1) {
                // set the style of the text in order to obtain the correct
                // measure.
                int runBaseline = baseline + measureRuns(run, lines);
                lines.setFont(s.tabWidth, s.justification, s.bits, s.lineNumber);
                w =  lines.measureText(run.getTextChars(), start, len);
                x -= w;
                Rectangle bounds = new Rectangle(x, y, w, h);
                painter.paintRun(s, bounds, runBaseline, run.getTextChars(),
                        start, len, false);
            }
            else if (run.getLength() > 0) {
                LayoutBox box = layoutInfo.findBox(run);
                if (box != null) {
                    w = box.getWidth();
                }
                x -= w;
                Rectangle bounds = new Rectangle(x, y, 0, h);
                painter.paintRun(s, bounds, baseline, null, 0, 0, false);
            }
            cursor.advance(len);
            chars -= len;
        }
    }

    /**
     * @return the baseline shift caused by the vertical alignment of the run
     * and the runs chained after it.
     */
    public static int measureRuns(Node run, Typesetter lines) {
        // Walks the run and then its parents. Each style with flag 0x20 adds (verticalAlign 1) or
        // subtracts (verticalAlign 2) half of (height − depth + 1) for its own font; for example,
        // height 12 and depth 3 give 5. Shifts from nested runs add up, and the Typesetter is left
        // on the last font set.
        int voffset = 0;
        while (run != null) {
            StyleProps style = run.getStyle();
            if (style != null && (style.flags & 0x20) != 0) {
                StyleProps fontStyle = new StyleProps();
                switch (style.verticalAlign) {
                case 0:
                    break;
                case 1:
                    fontStyle.reset();
                    run.applyStyleTo(fontStyle, 69840);
                    lines.setFont(fontStyle.tabWidth, fontStyle.justification, fontStyle.bits, fontStyle.lineNumber);
                    voffset += (lines.getHeight() - lines.getDepth() + 1)/  2;
                    break;
                case 2:
                    fontStyle.reset();
                    run.applyStyleTo(fontStyle, 69840);
                    lines.setFont(fontStyle.tabWidth, fontStyle.justification, fontStyle.bits, fontStyle.lineNumber);
                    voffset -= (lines.getHeight() - lines.getDepth() + 1)/  2;
                    break;
                default:
                    Assert.assertTrue(false);
                }
            }
            run = run.getParent();
        }
        return voffset;
    }
}
