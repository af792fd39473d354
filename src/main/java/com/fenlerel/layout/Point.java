/*
 * Mutable integer x/y pair; Typesetter's accent helpers fill one as an out-parameter.
 */
package com.fenlerel.layout;

public class Point
{
  public Point()
  {
  }

  public Point(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public int x;
  public int y;
}
