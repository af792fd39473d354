package com.fenlerel.layout;

// One line of a BlockBox: its characters, natural width and height
public class LineInfo
{
  public int length;
  public int width;
  public int height;
  public int baseline;
}
