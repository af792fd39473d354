/*
 * Receives what ByteSink parses from a tagged stream: elements, attributes and content, each code
 * first classified through getCode.
 */
package com.fenlerel.layout;

public interface TagListener
{
  public void attribute(int id, byte[] value, int offset, int length);
  /**
   * Gets text values whole, and data item bytes in pieces as they arrive.
   */
  public void content(byte[] bytes, int offset, int length);

  public void startElement(int id);

  /**
   * Returns Point(x = id, y = kind: 0 element, 1 value, 2 text); null marks the item damaged.
   */
  public Point getCode(int code);
  public void endElement(int id);
}
