/*
 * Compares byte strings for dictionary order using a linked chain of weight tables. The tables
 * come either from a binary image that follows an 8-byte signature and is read by parseTable, or
 * from other data handed through a ByteSink to a DictParser. parseTable builds each table with
 * addTable, then fills the newest one through addBracketPair, addReplacement and addWeight. A
 * comparison first strips a leading or trailing number and may collapse "x, X" entries. It then
 * walks the tables in order, comparing weights character by character, and finally breaks ties on
 * the stripped numbers, with the flags word switching these steps on or off.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.LongHolder;
import com.fenlerel.debug.Assert;
import com.fenlerel.layout.ByteSink;
import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.engine.MsDictException;

public class Collator {
	/**
	 * With one empty table, every character weighs its own code, and strength 1 makes only that
	 * table count.
	 */
	public Collator () {
		headTable = null;
		tailTable = null;
		flags = 0;
		strength = 1;
		addTable ();
	}
	public Collator (byte[] data) throws FormatException {
		headTable = null;
		tailTable = null;
		load (data);
	}
	/**
	 * Also compares trailing numbers when the tables tie.
	 */
	int compare (byte[] first, byte[] second, boolean ignoreStrength)
	{
		return compareRange (first, 0, first.length, second, 0, second.length,
		    ignoreStrength);
	}
	public int compare (byte[] first, byte[] second,
	    boolean ignoreStrength, boolean compareTrailingNumbers)
	{
		return compareRange (first, 0, first.length, second, 0,
		    second.length, ignoreStrength, compareTrailingNumbers);
	}
	public void load (byte[] data) throws FormatException {
		int index;
		// binary tables start with a fixed 8-byte signature
		byte[] magic = { 83, 79, 82, 84, 82, 83, 67, 83 };
		// Data shorter than the signature, or data that does not start with it, goes to the
		// dictionary parser.
		if (data.length >= 8)
		{
			for (index = 0; index < magic.length; ++index)
				if (magic[index] != data[index])
					break;
			if (index == magic.length)
			{
				data = copyRange (data, 8, data.length - 8);
				parseTable (data);
				return;
			}
		}
		parseWithDictParser (data);
	}
	/**
	 * Keeps tailTable.longs as a list of slots sorted by character, each mapping ch..ch+count-1
	 * onto value..value+count-1. For example, with a slot for 'a' with value 10 and count 1,
	 * adding 'b' with value 11 extends that slot to count 2 instead of adding a new one.
	 */
	void addWeight (char ch, long value, int count)
	{
		Assert.assertTrue (tailTable != null);
		Slot previous = null;
		Slot current = tailTable.longs;
		while (current != null && ch + count > current.ch)
		{
			previous = current;
			current = current.next;
		}
		// Merges into the previous slot when both the character range and the value range continue
		// it, and then also swallows the next slot if the grown slot now touches it in both.
		if (previous != null && previous.ch + previous.count == ch &&
		    previous.value + previous.count == value)
		{
			previous.count += count;
			if (current != null && previous.ch + previous.count == current.ch &&
			    previous.value + previous.count == current.value)
			{
				previous.count += current.count;
				previous.next = current.next;
			}
		}
		else if (current != null && ch + count == current.ch &&
		    count + value == current.value)
		{
			current.count += count;
			current.ch = ch;
			current.value = value;
		}
		else
		{
			Slot newSlot = new Slot ();
			newSlot.next = current;
			newSlot.ch = ch;
			newSlot.value = value;
			newSlot.count = count;
			if (previous == null)
				tailTable.longs = newSlot;
			else
				previous.next = newSlot;
		}
	}
	/**
	 * Keeps the list in descending compareBytes order, so "ab" comes before "a". A key that is
	 * already present is rejected.
	 */
	void addReplacement (byte[] first, byte[] second) throws MsDictException {
		Assert.assertTrue (tailTable != null);
		ByteNode previous = null;
		ByteNode current = tailTable.bytes;
		while (current != null)
		{
			int result = compareBytes (first, current.first);
			if (result > 0)
				break;
			else if (result == 0)
				throw new MsDictException ();
			previous = current;
			current = current.next;
		}
		ByteNode newNode = new ByteNode ();
		newNode.next = current;
		newNode.first = first;
		newNode.second = second;
		if (previous == null)
			tailTable.bytes = newNode;
		else
			previous.next = newNode;
	}
	int compareRange (byte[] bytes1, int offset1, int length1, byte[] bytes2,
	    int offset2, int length2, boolean ignoreStrength)
	{
		return compareRange (bytes1, offset1, length1, bytes2, offset2, length2,
		    ignoreStrength, true);
	}
	int compareRange (byte[] bytes1, int offset1, int length1,
	    byte[] bytes2, int offset2, int length2, boolean ignoreStrength,
	    boolean compareTrailingNumbers)
	{
		int table = 0, result;
		LongHolder number1 = new LongHolder (), number2 = new LongHolder ();
		LongHolder length = new LongHolder (), localOffset = new LongHolder ();
		// Flag 16 selects a leading "N." number. Without it, a trailing "(N)" is stripped, and the
		// tie-break number defaults to 1.
		if ((flags & 16) != 0)
		{
			localOffset.value = offset1;
			length.value = length1;
			parseLeadingNumber (bytes1, localOffset, length, number1);
			length1 = (int)length.value;
			offset1 = (int)localOffset.value;
			localOffset.value = offset2;
			length.value = length2;
			parseLeadingNumber (bytes2, localOffset, length, number2);
			length2 = (int)length.value;
			offset2 = (int)localOffset.value;
		}
		else
		{
			length.value = length1;
			parseTrailingNumber (bytes1, offset1, length, number1);
			length1 = (int)length.value;
			length.value = length2;
			parseTrailingNumber (bytes2, offset2, length, number2);
			length2 = (int)length.value;
		}
		if ((flags & 2) != 0)
		{
			length.value = length1;
			localOffset.value = offset1;
			if (matchesTrailing (bytes1, localOffset, length))
			{
				offset1 = (int)localOffset.value;
				length1 = (int)length.value;
				// A collapsed "x, X" entry gets -1, so it sorts before the same text with number 1
				// when all tables tie.
				number1.value = -1;
			}
			length.value = length2;
			localOffset.value = offset2;
			if (matchesTrailing (bytes2, localOffset, length))
			{
				offset2 = (int)localOffset.value;
				length2 = (int)length.value;
				number2.value = -1;
			}
		}
		for (Node node = headTable; node != null; node = node.next)
		{
			// only the first "strength" tables count unless all are requested
			if (!ignoreStrength && ++table > strength)
				return 0;
			result = compareSegments (node, bytes1, offset1, length1, bytes2,
			    offset2, length2);
			if (result != 0)
				return result;
		}
		if (!compareTrailingNumbers)
			return 0;
		return (int)(number1.value - number2.value);
	}
	// strips a trailing "(number)" and returns the number, 1 if there is none
	static void parseTrailingNumber (byte[] data, int offset, LongHolder length,
	    LongHolder result)
	{
		// Example: "abc (12)" with offset 0 and length 8 finds '(' at 4 and parses 12. The length
		// becomes 4, so the space before the parenthesis is kept. Ranges of 3 bytes or fewer are
		// never stripped.
		int i, end = offset + (int)length.value, openParen = end;
		length.value = 0;
		result.value = 1;
		for (i = offset; i < end; ++i)
			if (data[i] == '(')
				openParen = i;
		length.value = i - offset;
		if (length.value <= 3)
			return;
		if (openParen >= end || data[i - 1] != ')')
			return;
		int value = 0;
		boolean negative = false;
		int j = openParen + 1;
		if (data[j] == '-')
		{
			negative = true;
			++j;
		}
		if (j == i - 1)
			return;
		for (; j < i - 1; ++j)
		{
			if (data[j] < '0' || data[j] > '9')
				return;
			value *= 10;
			value += data[j] - '0';
		}
		if (negative)
			value = -value;
		result.value = value;
		length.value = openParen - offset;
	}
	// strips a leading "number." and returns the number, 1 if there is none
	static void parseLeadingNumber (byte[] data, LongHolder offset, LongHolder length,
	    LongHolder result)
	{
		// An empty range returns without touching result.
		if (length.value < 1)
			return;
		int limit = (int)(offset.value + length.value);
		int i = (int)offset.value;
		result.value = 1;
		if (data[i] < '0' || data[i] > '9')
			return;
		int value = data[i++] - '0';
		while (i < limit)
		{
			if (data[i] == '.')
				break;
			else if (data[i] < '0' || data[i] > '9')
				return;
			value *= 10;
			value += data[i] - '0';
			++i;
		}
		// Digits with no '.' after them count as no number, and the range is left unchanged. For
		// example, "12.ab" yields 12 with the range moved to "ab".
		if (i >= limit)
			return;
		offset.value = ++i;
		length.value = limit - i;
		result.value = value;
	}
	// returns the next character, skipping everything between a key's
	// opening and closing character
	char nextWeightChar (ByteReader reader, KeyChar key)
	{
		char ch;
		char closing = 0;
		boolean startKey = false;
		while (true)
		{
			ch = reader.readChar ();
			// A surrogate fails the assertion. The pair is then folded from the low 10 bits of
			// each half.
			if (ch >= 0xd800 && ch <= 0xdfff)
			{
				char lowSurrogate;
				Assert.assertTrue (false);
				lowSurrogate = reader.readChar ();
				if (ch <= 0xdbff && lowSurrogate >= 0xdc00 &&
				    lowSurrogate <= 0xdfff)
				{
					ch = (char)(((ch & 0x3ff) << 10) |
					    (lowSurrogate & 0x3ff));
				}
				else
					Assert.assertTrue (false);
			}
			if (startKey)
			{
				// A 0 character inside a bracketed part ends the skip and is returned.
				if (ch == 0)
					break;
				if (ch == closing)
				{
					startKey = false;
					continue;
				}
			}
			// An opening character seen while skipping just restarts the skip with its own closing
			// character. In "(a(b)c)", reading resumes at 'c' after the first ')'.
			for (KeyChar current = key; current != null; current = current.next)
			{
				if (current.first == ch)
				{
					startKey = true;
					closing = current.second;
					break;
				}
			}
			if (!startKey)
				break;
		}
		return ch;
	}
	long weightOf (Node node, char ch)
	{
		Slot map = node.longs;
		long result = ch;
		// Stops at the first slot starting after ch. For example, a slot for 'a' with count 26 and
		// value 100 gives 'c' a weight of 102. Characters without a slot weigh their own code.
		while (map != null && ch >= map.ch)
		{
			if (ch < map.ch + map.count)
			{
				result = map.value + (ch - map.ch);
				break;
			}
			map = map.next;
		}
		return result;
	}
	protected int compareSegments (Node table, byte[] bytes1, int offset1,
	    int length1, byte[] bytes2, int offset2, int length2)
	{
		// Weights are doubled so that the ±1 adjustments for the two marks land between
		// neighbouring base weights and never equal one. The adjustments build up over repeated
		// marks.
		long weight1 = 0, weight2 = 0;
		ByteReader reader1 = new ByteReader (table.bytes, bytes1, offset1,
		    length1, (flags & 32) != 0);
		ByteReader reader2 = new ByteReader (table.bytes, bytes2, offset2,
		    length2, (flags & 32) != 0);
		while (true)
		{
			char ch1, ch2;
			ch1 = nextWeightChar (reader1, table.key);
			ch2 = nextWeightChar (reader2, table.key);
			// iteration and prolonged sound marks adjust the previous weight
			if (weight1 != 0 && ch1 == 0x3005)
				--weight1;
			else if (weight1 != 0 && ch1 == 0x30fc)
				++weight1;
			else
				weight1 = weightOf (table, ch1) << 1;
			if (weight2 != 0 && ch2 == 0x3005)
				--weight2;
			else if (weight2 != 0 && ch2 == 0x30fc)
				++weight2;
			else
				weight2 = weightOf (table, ch2) << 1;
			if (weight1 != weight2)
				break;
			else if (weight1 <= 0)
				break;
		}
		return (int)(weight1 - weight2);
	}
	/**
	 * The first call creates the head. Later calls append, and all add* methods work on the newest
	 * table.
	 */
	void addTable ()
	{
		if (tailTable == null)
		{
			Assert.assertTrue (headTable == null);
			headTable = new Node ();
			tailTable = headTable;
		}
		else
		{
			Node table = new Node ();
			tailTable.next = table;
			tailTable = table;
		}
	}
	void addBracketPair (char first, char second) throws MsDictException
	{
		Assert.assertTrue (tailTable != null);
		// Pairs are pushed on the front. An opening character that is already present is rejected.
		for (KeyChar key = tailTable.key; key != null; key = key.next)
		{
			if (key.first == first)
				throw new MsDictException ();
		}
		KeyChar key = new KeyChar ();
		key.first = first;
		key.second = second;
		key.next = tailTable.key;
		tailTable.key = key;
	}
	protected void parseTable (byte[] data) throws MsDictException {
		int mapCount, mapOffset;
		// Header layout: bytes 0-1 hold the strength, 2-3 the table count, 4-5 the flags, and 6-7
		// the offset of a map with 4 bytes per table.
		strength = (data[0]);
		strength <<= 8;
		strength |= data[1];
		mapCount = (data[2] << 8);
		mapCount |= (data[3] & 0xFF);
		flags = (data[4]);
		flags <<= 8;
		flags |= (data[5]);
		// Flag 8 is rejected outright.
		if ((flags & 8) != 0)
			throw new MsDictException ();
		mapOffset = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		for (int i = 0; i < mapCount; ++i)
		{
			int nodeEntries, nodeOffset, rangeOffset, rangeCount, weightOffset;
			addTable ();
			if ((flags & 1) != 0)
				addBracketPair ('(', ')');
			// Each map entry holds a 2-byte replacement-node offset followed by a 2-byte
			// weight-table offset.
			nodeOffset = ((data[mapOffset + (4 * i)] & 0xFF) << 8);
			nodeOffset |= (data[mapOffset + (4 * i) + 1] & 0xFF);
			nodeEntries = ((data[nodeOffset] & 0xFF) << 8);
			nodeEntries |= (data[nodeOffset + 1] & 0xFF);
			nodeOffset += 2;
			for (int j = 0; j < nodeEntries; ++j)
			{
				// Each node entry is a 1-byte character, or 2 bytes under flag 32, followed by a
				// 2-byte offset of a null-terminated replacement.
				char current = (char)(data[nodeOffset++] & 0xFF);
				byte[] first;
				if ((flags & 32) == 0)
					first = new byte[]{(byte)current};
				else
				{
					current <<= 8;
					current &= 0xffff;
					current = (char)(current | ((data[nodeOffset++]) & 0xFF));
					// Encodes the character as 1 to 3 UTF-8 bytes. For example, 0x00e9 becomes
					// 0xc3 0xa9.
					if (current < 0x0080)
						first = new byte[]{(byte)current };
					else if (current < 0x0800)
					{
						first = new byte[]{ (byte)(((current >> 6) | 0xc0) &
						    0xff), (byte)(((current & 0x3f) | 0x80) & 0xff) };
					}
					else
					{
						first = new byte[]{ (byte)(((current >> 12) | 0xe0) &
						    0xff), (byte)((((current >> 6) & 0x3f) | 0x80) &
						    0xff), (byte)(((current & 0x3f) | 0x80) & 0xff) };
					}
				}
				int offset = (((data[nodeOffset++] & 0xFF) << 8) |
				    (data[nodeOffset++] & 0xFF));
				// Under flag 1, '(' and ')' are taken by the bracket pair, so their replacement
				// entries are skipped.
				if ((flags & 1) == 0 || (current != '(' && current != ')'))
				{
					byte[] second = copyRange (data, offset, findNullTerminator
					    (data, offset));
					addReplacement (first, second);
				}
			}
			weightOffset = ((data[mapOffset + (4 * i) + 2] & 0xFF) << 8);
			weightOffset |= (data[mapOffset + (4 * i) + 3] & 0xFF);
			if ((flags & 64) != 0)
			{
				int k, offset;
				// The range list comes right after the map and is shared by every table. Each pair
				// of start and count takes the next count weights in order from this table's
				// weight area.
				rangeOffset = ((data[mapOffset + (4 * mapCount)] & 0xFF) << 8);
				rangeOffset |= (data[mapOffset + (4 * mapCount) + 1] & 0xFF);
				rangeCount = ((data[rangeOffset] & 0xFF) << 8);
				rangeCount |= (data[rangeOffset + 1] & 0xFF);
				rangeOffset += 2;
				for (k = offset = 0; k < rangeCount; ++k)
				{
					char first = (char)(((data[rangeOffset++]) & 0xFF) << 8);
					int second, l;
					first |= (data[rangeOffset++] & 0xFF);
					second = ((data[rangeOffset++] & 0xFF) << 8);
					second |= (data[rangeOffset++] & 0xFF);
					for (l = 0; l < second; ++l)
					{
						int value;
						value = ((data[weightOffset + (2 * (offset + l))] &
						    0xFF) << 8);
						value |= (data[weightOffset + (2 * (offset + l)) + 1] &
						    0xFF);
						addWeight ((char)(first + l), value, 1);
					}
					offset += second;
				}
			}
			else
				for (rangeOffset = 0; rangeOffset < 0xff; ++rangeOffset)
				{
					int value = ((data[weightOffset + (2 * rangeOffset)] &
					    0xFF) << 8);
					value |= (data[weightOffset + (2 * rangeOffset) + 1] & 0xFF);
					addWeight ((char)rangeOffset, value, 1);
				}
		}
	}
	void parseWithDictParser (byte[] data) throws FormatException {
		DictParser parser = new DictParser (this);
		ByteSink sink = new ByteSink ();
		sink.setListener (parser);
		try
		{
			// parse returning true is treated as a format failure.
			if (sink.parse (data))
				throw new MsDictException ();
		}
		catch (WrappedException we)
		{
			// Exceptions raised inside the parser arrive wrapped and are rethrown as their cause.
			throw we.cause;
		}
	}
	protected boolean charsEqualIgnoringCase (char c1, char c2)
	{
		boolean result = false;
		// 0x152 and 0x153 are the OE ligature in both cases.
		if (c1 == 0x152 || c1 == 0x153)
		{
			if (c2 == 0x152 || c2 == 0x153)
				result = true;
		}
		else if (c1 >= 0x391 && c1 <= 0x3c9)
		{
			// In the Greek block only a gap of exactly 32 matches, so the same letter twice gives
			// false.
			int delta = c1 - c2;
			if (delta < 0)
				delta = -delta;
			if (delta == 32)
				result = true;
		}
		else if ((Character.isLowerCase (c1) || Character.isUpperCase (c1)) &&
		    (Character.isLowerCase (c2) || Character.isUpperCase (c2)))
		{
			if (Character.toLowerCase (c1) == Character.toLowerCase (c2))
				result = true;
		}
		return result;
	}
	// matches entries of the form "x, X" where both letters are the same
	boolean matchesTrailing (byte[] bytes, LongHolder offset, LongHolder length)
	{
		boolean result = false;
		int localOffset = (int)offset.value, lastOffset, consumed;
		char[] firstChar = new char[1];
		char[] lastChar = new char[1];
		Assert.assertTrue ((flags & 2) != 0);
		// The UTF-8 path needs ',' and then a space or a no-break space after the first character,
		// with at least one byte left after each step.
		if ((flags & 32) != 0)
		{
			consumed = decodeChar (bytes, localOffset, firstChar);
			if (consumed >= length.value)
				return result;
			consumed += decodeChar (bytes, localOffset + consumed, lastChar);
			if (consumed >= length.value)
				return result;
			if (lastChar[0] != ',')
				return result;
			consumed += decodeChar (bytes, localOffset + consumed, lastChar);
			if (consumed >= length.value)
				return result;
			if (lastChar[0] != ' ' && lastChar[0] != 0xa0)
				return result;
			lastOffset = consumed + localOffset;
			consumed = decodeChar (bytes, lastOffset, lastChar);
		}
		else
		{
			// The single-byte path reads the first, ',', ' ' and last bytes. The end check below
			// then requires exactly 4 bytes.
			if (length.value < 4)
				return result;
			firstChar[0] = (char)((bytes[localOffset++]) & 0xFF);
			if (bytes[localOffset] != ',')
				return result;
			if (bytes[localOffset + 1] != ' ')
				return result;
			lastChar[0] = (char)((bytes[localOffset + 2]) & 0xFF);
			consumed = 1;
			lastOffset = localOffset + 2;
		}
		// The last character must end exactly at the end of the range. For example, "a, A" gives
		// lastOffset 3 and consumed 1, and 3 + 1 == 4.
		if (lastOffset + consumed == offset.value + length.value &&
		    charsEqualIgnoringCase (firstChar[0], lastChar[0]))
		{
			result = true;
			// Flag 4 keeps only the last character. Otherwise the range shrinks to the first
			// character.
			if ((flags & 4) != 0)
			{
				offset.value = lastOffset;
				length.value = consumed;
			}
			else
			{
				length.value = 1;
				if ((flags & 32) != 0)
					length.value = decodeChar (bytes, (int)offset.value,
					    lastChar);
			}
		}
		return result;
	}
	static byte[] copyRange (byte[] bytes, int offset, int length)
	{
		byte[] result = new byte[length];
		for (int i = 0; i < length; ++i)
			result[i] = bytes[offset + i];
		return result;
	}
	/**
	 * Returns the count of bytes before the first 0, or before the end of the array.
	 */
	static int findNullTerminator (byte[] bytes, int offset)
	{
		int index = offset;
		while (index < bytes.length && bytes[index] != 0)
			++index;
		index -= offset;
		return index;
	}
	/**
	 * Returns the number of bytes consumed, or 0 at the end of the array. Lead bytes that do not
	 * open a 2- or 3-byte sequence, and sequences cut short by the end of the array, give the raw
	 * byte with 1 consumed.
	 */
	public static int decodeChar (byte[] bytes, int offset, char[] ch)
	{
		int result = 0;
		if (offset == bytes.length)
			return 0;
		if ((bytes[offset] & 0x80) == 0x80)
		{
			int extraBytes = 0, i;
			while ((bytes[offset] & (0x40 >> extraBytes)) != 0)
				++extraBytes;
			if (offset + 1 + extraBytes > bytes.length)
			{
				ch[0] = (char)(bytes[offset] & 0xff);
				return 1;
			}
			else if (extraBytes == 0 || extraBytes > 2)
			{
				ch[0] = (char)(bytes[offset] & 0xff);
				return 1;
			}
			ch[0] = (char)(0x7F >> extraBytes);
			// Example: 0xc3 0xa9 keeps 0x03 from the lead byte and shifts in 0x29, which gives
			// 0xe9.
			ch[0] &= bytes[offset];
			for (i = 1; i <= extraBytes; ++i)
			{
				// A bad continuation byte falls back to the raw lead byte.
				if ((bytes[offset + i] & 0xc0) != 0x80)
				{
					ch[0] = (char)(bytes[offset] & 0xff);
					result = 1;
					break;
				}
				ch[0] <<= 6;
				ch[0] |= bytes[offset + i] & 0x3f;
				result = extraBytes + 1;
			}
		}
		else
		{
			ch[0] = (char)(bytes[offset] & 0xff);
			result = 1;
		}
		return result;
	}
	/**
	 * Compares as unsigned bytes, and a proper prefix sorts first.
	 */
	static int compareBytes (byte[] first, byte[] second)
	{
		int diff, i;
		for (i = 0; i < first.length && i < second.length; ++i)
		{
			diff = (first[i] & 0xFF) - (second[i] & 0xFF);
			if (diff != 0)
				return diff;
		}
		diff = first.length - second.length;
		return diff;
	}
	/**
	 * strength is how many tables count. The flags bits are: 1 brackets, 2 "x, X", 4 keep the last
	 * character, 8 rejected, 16 leading number, 32 UTF-8 and 64 ranges.
	 */
	int strength, flags;
	Node headTable, tailTable;
}
