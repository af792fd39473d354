package com.fenlerel.msdict.index;

import com.fenlerel.debug.Assert;

/**
* Reads characters from a byte range, replacing matched patterns
* with their replacement bytes.
*/
class ByteReader
{
  /**
  * The data to enumerate.
  */
  byte [] data;

  /**
  * Id of the next byte to read.
  */
  int start;

  /**
  * Id of the first byte after the data reference.
  */
  int end;

  /**
  * If set, characters are decoded with Collator.decodeChar.
  */
  boolean decode;

  /**
  * The replacement that is currently being read.
  * Is null when no replacement is being read.
  */
  ByteNode current;

  /**
  * The characters from this pattern take precedence over the characters
  * from the actual data, even when matching.
  */
  ByteNode pattern;

  /**
  * Read position inside the replacement bytes of current.
  */
  int pos;

  /**
   * Create a character enumerator.
   */
  public ByteReader(ByteNode pattern, byte [] data, int start, int size, boolean decode)
  {
    this.data = data;
    this.start = start;
    this.end = start + size;
    this.decode = decode;
    this.current = null;
    this.pattern = pattern;
  }


  /**
  * Return the next character.
  */
  public char readChar()
  {
    // Loops only to restart after entering or leaving a replacement; every other pass returns one
    // char.
    while (true)
    {
      char [] reference = new char[1];

      if (current == null)
      {
          // '\0' marks the end, and a zero byte in the data reads the same.
          if (start == end)
            return '\0';

          current = null;
          // The first pattern matching at start is consumed from data, and its replacement bytes
          // are read instead.
          for (ByteNode node = this.pattern; node != null; node = node.next)
          {
              int n = matchLength(node);
              if (n != 0)
              {
                pos = 0;
                start += n;
                current = node;
                break;
              }
          }

          if (current != null)
              continue;

        reference[0] = (char) (data[start] & 0xFF);

        int size = 1;
        if (decode)
        {
          // decodeChar returns the number of bytes used. On a negative result the raw byte is kept
          // and one byte is consumed.
          int count = Collator.decodeChar(data, start, reference);
          if (count < 0)
          {
            Assert.assertTrue(false);
            reference[0] = (char) (data[start] & 0xFF);
          }
          else
            size = count;
        }

        start += size;
      }
      else if (pos == current.second.length)
      {
        // The replacement is used up, so reading resumes at start, already past the matched bytes.
        // An empty replacement yields no chars.
        current = null;
        continue;
      }
      else
      {
        int size = 1;
        reference[0] = (char) (current.second[pos] & 0xFF);
        if (decode)
        {
          int count = Collator.decodeChar(current.second, pos, reference);
          if (count < 0)
          {
            Assert.assertTrue(false);
            reference[0] = (char) (current.second[pos] & 0xFF);
          }
          else
            size = count;
        }

        pos += size;
      }

      return reference[0];
    }
  }


  /**
  * Return the next length to skip. If pattern does not appear
  * at the current location, then return 0.
  */
  int matchLength(ByteNode node)
  {
    // An empty pattern would match everywhere.
    Assert.assertTrue(node.first != null && node.first.length > 0);
    Assert.assertTrue(node.second != null);

    int current = 0;
    // A pattern running past end does not match: a 3-byte pattern with 2 bytes left returns 0.
    for (int i = start; i < end; i++)
    {
        if (node.first.length == current)
            return current;

        if (node.first[current] != data[i])
            return 0;

        current++;
    }

    return current < node.first.length ? 0 : current;
  }
}
