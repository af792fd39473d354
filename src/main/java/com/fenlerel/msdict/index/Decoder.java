package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.MsDictException;

/**
 * Reads one document out of an article record (see DecoderImpl).
 */
public interface Decoder {
	/**
	 * Starts at data[offset]; the record's table is table[tableOffset..tableOffset+tableLength),
	 * mode is the record's storage mode.
	 */
	public void init(byte[] table, int tableOffset, int tableLength, byte mode, byte[] data, int offset) throws MsDictException;

	/** Fills out and returns how many bytes it holds; fewer than out.length at the end. */
	public int read(byte[] out);
}
