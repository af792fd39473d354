package com.fenlerel.msdict.parse;

/**
 * Character based buffer, used to hold the decoding results, but compatible
 * with the data buffer in ByteSpan.
 * 
 */
public class CharSpan {
	int start = 0;
	int position = 0;
	int length = 0;
	char[] data = null;

	/**
	 * The span covers the whole new buffer, with position at 0, so nothing is written yet.
	 */
	static CharSpan allocate(int _bufferSize) {
		CharSpan charSpan = new CharSpan();
		charSpan.setData(new char[_bufferSize], 0, _bufferSize);
		return charSpan;
	}

	/** Gets the start offset of the active data in the data buffer */
	public int getStart() {
		return start;
	}

	/** Sets the current position in the data buffer */
	public void setPosition(int _position) {
		position = _position;
	}

	/** Sets the buffer range to fill */
	public void setData(char[] _data, int _start, int _length) {
		data = _data;
		start = _start;
		length = _length;
		position = _start;
	}

	/** Gets the current position in the data buffer */
	public int getPosition() {
		return position;
	}

	/** Gets length of the current data block */
	public int getLength() {
		return length;
	}

	/** Gets the underlying buffer */
	public char[] getData() {
		return data;
	}

	@Override
	public String toString() {
		// Returns only the chars written so far. For example, start 0 and position 5 gives 5
		// chars, whatever the length.
		return new String(data, start, position - start);
	}
};
