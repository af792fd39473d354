/*
 * Receives a stream of numbered elements and tagged values and turns them into Collator settings
 * and tables. startElement records which element is open and checks its nesting. attribute stores
 * each value in a pending entry chosen by that element, and endElement hands the finished entry to
 * the Collator: element 9 gives a weight, 3 a bracket pair and 6 a byte replacement. Values in
 * element 0 set the Collator's flags and strength directly, and each element 2 opens a new table.
 * Unknown tags raise a WrappedException around an MsDictException.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.debug.Assert;
import com.fenlerel.layout.TagListener;
import com.fenlerel.layout.Point;
import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.engine.MsDictException;

/**
* Builds the tables of a Collator from the tagged values it receives.
*/
class DictParser implements TagListener {
  /**
  * Receiver of the parser output.
  */
  Collator sink;

  /**
   * The number of the element most recently started; endElement does not restore it, so it routes
   * every attribute until the next startElement.
   */
  int state;
  /**
   * The current nesting level: the root is 1, a table is 2 and its entries are 3.
   */
  int depth;

  /**
   * Variables kept during parsing.
   */
    ByteNode pendingBytes;
    /**
     * The pending entries are reused for every element and are only partly reset when a new
     * element starts.
     */
    Slot     pendingNumbers;
    KeyChar  pendingChars;

    public DictParser(Collator sink)
    {
      this.sink = sink;
      depth = 0;

      pendingBytes   = new ByteNode();
      pendingChars   = new KeyChar();
      pendingNumbers = new Slot();
    }


    /**
     * Enters a new tag; the tag number becomes the current state.
     */
    @Override
    public void startElement(int state)
    {
      this.depth++;
      this.state = state;

      switch (state)
      {
      case 0:
          Assert.assertTrue(depth == 1);
          break;

      case 2:
          Assert.assertTrue(depth == 2);
          this.sink.addTable();
          break;

      case 3:
          Assert.assertTrue(depth == 3);
          break;

      case 6:
        // Both halves are cleared so that the asserts on tags 7 and 8 catch a repeated value.
        pendingBytes.first  = null;
        pendingBytes.second = null;
        Assert.assertTrue(depth == 3);
        break;

      case 9:
        // An entry without tag 12 keeps a count of 1.
        pendingNumbers.count = 1;
        Assert.assertTrue(depth == 3);
        break;

      default:
          Assert.assertTrue(false);
      }
    }


    /**
     * Plain text is not expected here.
     */
    @Override
    public void content(byte [] text, int offset, int size)
    {
        Assert.assertTrue(false);
    }


    /**
     * Receives a tagged value that belongs to the current state.
     */
    @Override
    public void attribute(int tag, byte [] content, int offset, int size)
    {
        switch (state)
        {
        case 9:
            switch (tag)
            {
            case 10:
              // Casting to char keeps only the low 16 bits of the value read.
              pendingNumbers.ch = (char) readBigEndian(content, offset, size);
              break;

            case 11:
              pendingNumbers.value = readBigEndian(content, offset, size);
              break;

            case 12:
              pendingNumbers.count = readBigEndian(content, offset, size);
              break;

            default:
              throw new WrappedException(new MsDictException());
            }
            break;

        case 3:
            switch (tag)
            {
            case 4:
              pendingChars.first = (char) readBigEndian(content, offset, size);
              break;

            case 5:
              pendingChars.second = (char) readBigEndian(content, offset, size);
              break;

            default:
              throw new WrappedException(new MsDictException());
            }
            break;

        case 0:
          switch (tag)
            {
            case 1:
                sink.flags = readBigEndian(content, offset, size);
                break;

            case 13:
                sink.strength = readBigEndian(content, offset, size);
                break;

            default:
                throw new WrappedException(new MsDictException());
            }
          break;

        case 6:
          switch (tag)
          {
          case 7:
            Assert.assertTrue(pendingBytes.first == null);
            pendingBytes.first = Collator.copyRange(content, offset, size);
            break;

          case 8:
            Assert.assertTrue(pendingBytes.second == null);
            pendingBytes.second = Collator.copyRange(content, offset, size);
            break;

          default:
            throw new WrappedException(new MsDictException());
        }
          break;

        default:
          throw new WrappedException(new MsDictException());
      }
   }


    int readBigEndian(byte [] content, int offset, int size)
    {
      int result = 0;
      // Reads up to four bytes, high byte first: 0x01, 0x00 gives 256, and zero bytes give 0.
      Assert.assertTrue(size <= 4);
      size += offset;
      while (offset < size)
      {
        result <<= 8;
        result += content[offset] & 0xFF;
        offset ++;
      }
      return result;
    }


    /**
     * Leaves the current tag and passes the collected values to the sink.
     */
    @Override
    public void endElement(int alignment)
    {
      try
        {
          depth--;
          // The argument is the number of the element being closed; any other number only changes
          // the depth.
          switch (alignment)
          {
          case 9:
            sink.addWeight(pendingNumbers.ch, pendingNumbers.value, pendingNumbers.count);
            break;

          case 3:
            sink.addBracketPair(pendingChars.first, pendingChars.second);
            break;

          case 6:
            {
              this.sink.addReplacement(pendingBytes.first, pendingBytes.second);
                // Cleared after use so that the next element 6 starts empty.
                pendingBytes.first = null;
                pendingBytes.second = null;
            }
            break;
        }
      }
      catch (FormatException exception)
      {
        // A FormatException from the Collator is thrown again, wrapped in a WrappedException.
        throw new WrappedException(exception);
      }
    }

    @Override
    public com.fenlerel.layout.Point getCode(int ch)
    {
        // The second coordinate is 0 for the numbers startElement takes as elements (0, 2, 3, 6,
        // 9) and 1 for those attribute takes as tags.
        Point [] allPoints = {
                new Point(0,  0),
                new Point(1,  1),
                new Point(2,  0),
                new Point(3,  0),
                new Point(4,  1),
                new Point(5,  1),
                new Point(6,  0),
                new Point(7,  1),
                new Point(8,  1),
                new Point(9,  0),
                new Point(10, 1),
                new Point(11, 1),
                new Point(12, 1),
                new Point(13, 1)
            };

        // Numbers 14 and above have no entry and give null.
        if (ch >= allPoints.length)
            return null;

        return allPoints[ch];
    }
}
