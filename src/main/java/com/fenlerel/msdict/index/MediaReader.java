package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.MsDictException;

import java.io.IOException;

public interface MediaReader {
	public int readValue(byte[] header, int maxLen) throws EntryNotFoundException, MsDictException, IOException;
	public int nextValue() throws EntryNotFoundException, MsDictException, IOException;
	public void reset();
}
