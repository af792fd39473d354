package com.fenlerel.msdict.parse;

/**
 * Byte centric buffer passed to ContentSink objects. The data buffer is exposed, allowing both the sink and the client to read and write. 
 * 
 *
 */
public class ByteSpan {
  /**
   * start and length bound the active range; position moves within it as bytes are consumed.
   */
  int start = 0;
  int position = 0;  
  int length = 0;
  byte[] data = null;
  
  /** Gets the start offset of the active data in the data buffer */
  public int getStart() { return start; }
  /** Sets the current position in the data buffer */
  public void setPosition(int _position) { position = _position; }
  
  /** Sets the range to parse */
  public void setData(byte[] _data, int _start, int _length) {
    data = _data;
    start = _start;
    length = _length;
    // Setting new data always rewinds position to start.
    position = _start;
  }
  /** Gets the current position in the data buffer */
  public int getPosition() { return position; }
  /** Gets length of the current data block */
  public int getLength() { return length; }
  /** Gets the underlying buffer */
  public byte[] getData() { return data; }
  
  @Override
  public String toString()
  {
    // Returns only the consumed bytes from start to position, decoded with the platform default
    // charset.
    return new String(data, start, position - start);
  }
};
