/*
 * Looks up a Glyph by name; Typesetter.getGlyph calls it only when a provider is set.
 */
package com.fenlerel.layout;

public interface FontProvider
{
  public Glyph findGlyph(String name);
}
