/*
 * Width and height of a glyph that Typesetter passes on to Graphics.drawGlyph.
 */
package com.fenlerel.layout;

public interface Glyph
{
  public int getWidth();
  public int getHeight();
}
