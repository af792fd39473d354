/*
 * Plain mutable holder for x, y, height, offset and a LayoutBox reference.
 */
package com.fenlerel.layout;

public class LayoutMetrics
{
  int                    x;
  int                    height;
  int                    offset;

  int                    y;
  LayoutBox              box;

}
