package com.fenlerel.layout;

public class TagAttributes
{
  public int    height;
  public int    width;

  public String alt;
  public String src;
}
