package com.fenlerel.layout;

/**
 * Parses the tagged stream that articles, markup documents, style records,
 * collation records and media items are stored in, and hands what it reads to
 * a TagListener. The listener's getCode(code) tells what a code is:
 * Point(x = id, y = kind), kind 0 an element, 1 a value, 2 a text value.
 *
 * Stream (big-endian):
 * <pre>
 * 01 code              start of element: startElement(id)
 * 02                   end of the innermost open element: endElement(its id)
 * 03 code u16 n, n     value: attribute(id, bytes) for kind 1, content(bytes) for kind 2
 * 04 u32 n, n          data: getCode(n), then content() with the bytes as they come
 * </pre>
 * A document is one item: an element with all it holds, or one data item (a
 * media stream). The parser is fed in pieces of any size; parse() and write()
 * return true while the item is incomplete and false once it has ended; bytes
 * after its end are ignored. A byte, code or value out of place makes the item
 * damaged: it never completes, so it stays true.
 */
public class ByteSink
{
  static final int START = 1;
  static final int END = 2;
  static final int VALUE = 3;
  static final int DATA = 4;

  TagListener listener;
  /**
   * Ids of the open elements, innermost last; it doubles in startElement when full.
   */
  int[] open = new int[16];
  int depth;
  int state;
  int marker;
  Point code;
  int need;
  long length;
  byte[] value;
  int filled;
  boolean done;
  boolean damaged;

  public void setListener(TagListener listener)
  {
    this.listener = listener;
  }

  public void reset()
  {
    // The listener and the buffers are kept. marker, code and length are set again before they are
    // read.
    depth = 0;
    state = 0;
    done = false;
    damaged = false;
  }

  public boolean parse(byte[] data)
  {
    return write(data, data.length);
  }

  public boolean write(byte[] data, int count)
  {
    int i = 0;
    while (i < count && !done && !damaged)
    {
      int b = data[i] & 0xFF;
      switch (state)
      {
      case 0: // marker
        i++;
        marker = b;
        if (b == START || b == VALUE)
          state = 1;
        else if (b == END && depth > 0)
          endElement();
        else if (b == DATA)
          readLength(4);
        else
          damaged = true;
        break;

      case 1: // code
        i++;
        code = listener.getCode(b);
        // START needs an element code, and VALUE needs a non-element code inside an open element.
        if (code == null || (marker == START) != (code.y == 0) || (marker == VALUE && depth == 0))
          damaged = true;
        else if (marker == START)
          startElement(code.x);
        else
          readLength(2);
        break;

      case 2: // length
        i++;
        // Big-endian: the bytes 01 02 make 258.
        length = (length << 8) | b;
        if (--need == 0)
        {
          if (marker == VALUE)
          {
            value = new byte[(int) length];
            filled = 0;
            state = 3;
            // An empty value is reported at once, as state 3 would wait for bytes that never come.
            if (length == 0)
              endValue();
          }
          else
          {
            // The value returned for the data length is not used.
            listener.getCode((int) length);
            state = 4;
            // Empty data ends at once.
            if (length == 0)
              endData();
          }
        }
        break;

      case 3: // value bytes
        // Copies what both the piece and the value allow; the rest comes with the next write.
        int n = Math.min(count - i, value.length - filled);
        System.arraycopy(data, i, value, filled, n);
        i += n;
        filled += n;
        if (filled == value.length)
          endValue();
        break;

      default: // data bytes
        n = (int) Math.min(count - i, length);
        listener.content(data, i, n);
        i += n;
        length -= n;
        if (length == 0)
          endData();
      }
    }
    return !done;
  }

  void readLength(int bytes)
  {
    need = bytes;
    length = 0;
    state = 2;
  }

  void startElement(int id)
  {
    if (depth == open.length)
    {
      int[] grown = new int[depth * 2];
      System.arraycopy(open, 0, grown, 0, depth);
      open = grown;
    }
    open[depth++] = id;
    state = 0;
    listener.startElement(id);
  }

  void endElement()
  {
    listener.endElement(open[--depth]);
    // The item ends when its outermost element closes.
    done = depth == 0;
  }

  void endValue()
  {
    state = 0;
    if (code.y == 1)
      listener.attribute(code.x, value, 0, value.length);
    else
      listener.content(value, 0, value.length);
  }

  void endData()
  {
    state = 0;
    // Data ends the document only when it stands alone, outside any element.
    done = depth == 0;
  }
}
