/*
 * Decodes byte spans into char spans with a java.nio CharsetDecoder that replaces malformed or
 * unmappable input instead of throwing. Each call wraps both spans' arrays at their current
 * positions, runs one decode and writes the advanced positions back to the spans.
 */
package com.fenlerel.msdict.parse;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/** 
 * This class communicates with the Java classes which perform
 * character encoding/decoding
 * 
 */
public class CharsetSink implements ContentSink {

	CharsetDecoder decoder;

	public CharsetSink(String encoding) {
		setCharset(encoding);
	}

	@Override
	public void reset() {
		decoder.reset();
	}

	@Override
	public void decode(ByteSpan data, CharSpan decoded) {
		ByteBuffer encodedBytes = ByteBuffer.wrap(data.getData(),
				data.getStart(), data.getLength());
		((Buffer) encodedBytes).position(data.getPosition());

		CharBuffer decodedChars = CharBuffer.wrap(decoded.getData(),
				decoded.getStart(), decoded.getLength());
		((Buffer) decodedChars).position(decoded.getPosition());

		// With endOfInput false, an incomplete trailing multi-byte sequence stays unconsumed, so
		// the caller can see it by the byte position and keep it.
		decoder.decode(encodedBytes, decodedChars, false);
		data.setPosition(encodedBytes.position());
		decoded.setPosition(decodedChars.position());
	}

	public void setCharset(String _encoding) {
		decoder = Charset.forName(_encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}
}
