package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.MsDictException;

/**
 * Article records:
 * <pre>
 * byte 0     bits 7..5: storage mode, bits 4..0: 0
 * bytes 1-2  u16 T: size of the record's table (big-endian)
 * T bytes    the table
 * documents  tagged streams (see layout.ByteSink), each at an offset of 4 or more
 *            that an index or a rec:// link gives
 * </pre>
 * The only mode is 0, stored: a document is kept as it is, so it is read from its
 * offset up to the end of the record (the parser stops at its end), and T is 0
 * with one zero byte after it. Any other mode is not a record this reader knows.
 */
public class DecoderImpl implements Decoder {
	private byte[] data;
	private int position;

	@Override
	public void init(byte[] table, int tableOffset, int tableLength, byte mode, byte[] data, int offset) throws MsDictException {
		if (mode != 0)
			throw new MsDictException();
		this.data = data;
		this.position = offset;
	}

	@Override
	public int read(byte[] out) {
		int count = Math.min(out.length, data.length - position);
		System.arraycopy(data, position, out, 0, count);
		position += count;
		return count;
	}
}
