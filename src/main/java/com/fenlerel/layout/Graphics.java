package com.fenlerel.layout;

public interface Graphics
{
  public int getHeight();
  public int getDepth();

  public int charWidth(char ch);
  public int measureText(char[] buf, int offset, int length);

  public long getStyleStart(long spacingAfter, long color);
  public long getStyleEnd(long spacingAfter, long color);

  public void pushState(long spacingAfter);
  public void applyState(long spacingAfter);
  public void popState(long spacingAfter);

  public void moveTo(int x, int y);
  public void drawDot(int x, int y, int size);

  public void drawText(char[] buf, int offset, int length, int x, int y);
  public void fillRect(int i, int j, int k, int l);
  public void strokeRect(int i, int j, int k, int l);

  public void drawFrame(int x1, int y1, int x2, int y2);
  public void drawBorder(int x1, int y1, int x2, int y2);
  public void clipRect(int x1, int y1, int x2, int y2);

  public boolean supportsKerning();
  public boolean isTransparent();
  public boolean isRotated();

  public int getWidth();

  public void beginPage();
  public void endPage();

  public void drawGlyph(int x, int y, Glyph glyph, float zoom);
  public void setZoom(float zoom);

  public void showCursor(int x, int y, int height);
}
