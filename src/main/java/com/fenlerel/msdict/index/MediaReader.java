/*
 * Byte reading over one entry opened by DictionaryReader.openEntry, with a length query and close.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.MsDictException;

import java.io.IOException;

public interface MediaReader {
	public int read(byte[] buffer, int maxLength) throws EntryNotFoundException, MsDictException, IOException;
	public int getLength() throws EntryNotFoundException, MsDictException, IOException;
	public void close();
}
