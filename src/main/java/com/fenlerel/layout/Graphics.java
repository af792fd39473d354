/*
 * Drawing backend driven by Typesetter, which shifts the coordinates it passes by the viewport.
 * drawsCombiningMarks decides whether Typesetter stamps combining marks itself, and
 * getSelectionStyle returns bits that CombiningRenderer reads as 4 fill, 2 outline and 1 redraw of
 * the selected text. beginPage and endPage are called through Typesetter.startDrawing and
 * endDrawing.
 */
package com.fenlerel.layout;

public interface Graphics
{
  public int getHeight();
  public int getDepth();

  public int charWidth(char ch);
  public int measureText(char[] buf, int offset, int length);

  public long getSelectedTextColor(long color, long background);
  public long getSelectionColor(long color, long background);

  public void setLineColor(long color);
  public void setFillColor(long color);
  public void setTextColor(long color);

  /**
   * Typesetter stamps accent dot patterns through this, one pixel at a time.
   */
  public void drawPoint(int x, int y);
  public void drawDot(int x, int y, int size);

  public void drawText(char[] buf, int offset, int length, int x, int y);
  public void drawLine(int x1, int y1, int x2, int y2);
  public void setFont(int face, int size, int style, int variant);

  public void fillRect(int x1, int y1, int x2, int y2);
  public void eraseRect(int x1, int y1, int x2, int y2);
  public void clipRect(int x1, int y1, int x2, int y2);

  public boolean drawsCombiningMarks();
  public boolean canRescaleTables();
  public boolean canRescaleImages();

  public int getSelectionStyle();

  public void beginPage();
  public void endPage();

  public void drawGlyph(int x, int y, Glyph glyph, float zoom);
  public void setZoom(float zoom);

  public void showCursor(int x, int y, int height);
}
