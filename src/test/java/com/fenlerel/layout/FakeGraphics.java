/*
 * Implements Graphics with fixed metrics and appends one line to log for each text draw, fill and
 * glyph, so tests can compare drawing as strings. The colour setters only store the colour that
 * the next logged line prints; the other drawing calls do nothing.
 */
package com.fenlerel.layout;

/** A device whose glyphs are all 6 wide and 10 high (2 below the baseline); it logs text, fills and images. */
class FakeGraphics implements Graphics {
    /**
     * These are returned whatever colours are passed in, so selected text always logs as #ffffff
     * and its fill as #3399ff.
     */
    static final long SELECTED_TEXT = 0xFFFFFF, SELECTION = 0x3399FF;
    final StringBuilder log = new StringBuilder();
    long fill, text;
    int pages; // paint runs begun and not ended

    public int getHeight() { return 10; }
    /**
     * With height 10 and depth 2, a line's baseline sits 8 below its top.
     */
    public int getDepth() { return 2; }
    public int charWidth(char ch) { return 6; }
    public int measureText(char[] buf, int offset, int length) { return 6 * length; }
    public long getSelectedTextColor(long color, long background) { return SELECTED_TEXT; }
    public long getSelectionColor(long color, long background) { return SELECTION; }
    public void setLineColor(long color) {}
    public void setFillColor(long color) { fill = color; }
    public void setTextColor(long color) { text = color; }
    public void drawPoint(int x, int y) {}
    public void drawDot(int x, int y, int size) {}
    public void drawText(char[] buf, int offset, int length, int x, int y) {
        log.append(String.format("text %s %d,%d #%x\n", new String(buf, offset, length), x, y, text));
    }
    public void drawLine(int x1, int y1, int x2, int y2) {}
    public void setFont(int face, int size, int style, int variant) {}
    public void fillRect(int x1, int y1, int x2, int y2) {
        log.append(String.format("frame %d,%d-%d,%d #%x\n", x1, y1, x2, y2, fill));
    }
    public void eraseRect(int x1, int y1, int x2, int y2) {}
    public void clipRect(int x1, int y1, int x2, int y2) {}
    public boolean drawsCombiningMarks() { return true; }
    public boolean canRescaleTables() { return true; }
    public boolean canRescaleImages() { return true; }
    public int getSelectionStyle() { return 5; } // fill the selection and redraw its text
    /**
     * beginPage and endPage only count, so a nonzero pages after a call shows an unended paint
     * run.
     */
    public void beginPage() { pages++; }
    public void endPage() { pages--; }
    public void drawGlyph(int x, int y, Glyph glyph, float zoom) { log.append("image " + x + "," + y + "\n"); }
    public void setZoom(float zoom) {}
    public void showCursor(int x, int y, int height) {}
}
