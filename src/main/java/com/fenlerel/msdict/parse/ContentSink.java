package com.fenlerel.msdict.parse;

/**
 * A ContentSink decodes encoded bytes into characters. With a multi-byte
 * encoding the decoder may keep part of a character between calls.  
 * 
 */
public interface ContentSink {
	/**
	 * Clears any state held by the decoder
	 */
	void reset();

	/**
	 * Decodes data, and may write it in string form to the _decoded span. The position of the span is adjusted appropriately
	 * 
	 * @param _data
	 *            Encoded data
	 * @param _decoded
	 *            Decoded string after the call
	 */
	void decode(ByteSpan _data, CharSpan _decoded);
};
