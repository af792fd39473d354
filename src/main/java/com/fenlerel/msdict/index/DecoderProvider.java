/*
 * Supplies the Decoder that DictionaryReader uses to unpack compressed entry bodies.
 */
package com.fenlerel.msdict.index;

public interface DecoderProvider {
	
	public Decoder getDecoder();
}
