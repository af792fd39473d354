/*
 * Unchecked exception whose only payload is a public integer code set by the constructor.
 */
package com.fenlerel.layout;

public class LayoutException
  extends RuntimeException
{
  public LayoutException(int code)
  {
    this.code = code;
  }

  public int code;
}
