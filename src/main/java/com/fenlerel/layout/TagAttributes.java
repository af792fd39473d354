/*
 * Plain holder for a start and a length plus link and name strings, with no behavior.
 */
package com.fenlerel.layout;

public class TagAttributes
{
  public int    start;
  public int    length;

  public String link;
  public String name;
}
