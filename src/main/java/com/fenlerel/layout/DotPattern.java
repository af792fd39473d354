/*
 * Small dot bitmap, one short per row; drawDotPattern reads each row's columns from bit 0x80
 * downward.
 */
package com.fenlerel.layout;

final class DotPattern
{
  public final int columns;
  public final int rows;
  public final short[] bits;

  DotPattern(int columns, int rows, short[] bits)
  {
    super();

    this.columns = columns;
    this.rows = rows;
    this.bits = bits;
  }
}
