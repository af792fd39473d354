package com.fenlerel.layout;

public interface Canvas2
{
  public void drawImage(int resid, byte[] image, int x, int y);
  public void drawText(byte[] text, int x, int y);

  public void setStroke(int value);

  public Point getGlyphBox(int resid);
  public void setAlignment(int value);
}
