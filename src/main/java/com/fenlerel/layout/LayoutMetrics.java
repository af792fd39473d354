package com.fenlerel.layout;

public class LayoutMetrics
{
  int                    top;
  int                    left;
  int                    spacing;

  int                    size;
  LayoutBox              fontInfo;

}
