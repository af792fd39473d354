/*
 * Adapts a MediaReader into a byte-by-byte InputStream. A 65535-byte buffer is refilled from the
 * reader each time pos reaches limit, and -1 is returned once a refill yields no bytes.
 */
package com.fenlerel.msdict.viewer.catalog;

import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.index.MediaReader;

import java.io.IOException;
import java.io.InputStream;

class DictionaryInputStream extends InputStream {
	byte[] buffer = new byte[65535];
	int pos = 0;
	int limit = 0;
	MediaReader source;

	public DictionaryInputStream(MediaReader source) {
		this.source = source;
	}

	@Override
	public void close() throws IOException {
		source.close();
		source = null;
		super.close();
	}

	@Override
	public int read() throws IOException
	{
		if (pos == limit) {
			try {
				limit = source.read(buffer, buffer.length);
			} catch (FormatException err) {
				throw new IOException(err);
			}
			pos = 0;			
		}
		if (pos < limit) {
			byte b = buffer[pos];
			pos++;
			// Masking maps signed bytes to 0..255, so a data byte 0xFF is not mistaken for the
			// end-of-stream value -1.
			return b & 0xFF;
		}
		return -1;
	}
}
