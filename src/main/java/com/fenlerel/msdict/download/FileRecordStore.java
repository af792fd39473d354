/*
 * Serves dictionary blocks straight from a local pack file: reads and sizes go to PackFile, and
 * the store reports itself complete with every block present, so it never needs a download.
 */
package com.fenlerel.msdict.download;

import com.fenlerel.msdict.index.BlockSource;

import java.io.File;
import java.io.IOException;

/**
 * Block source backed by a local pack file
 *
 */

public class FileRecordStore implements BlockSource {
	PackFile packFile;
	
	public FileRecordStore(File file) throws IOException
	{
		packFile = new PackFile(file);
	}
	
	@Override
	public int readBlock(int part, int start, byte[] data) throws IOException {
		return packFile.readRecord(part, start, data);
	}
		

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public boolean hasBlock(int part) {
		return true;
	}

	@Override
	public void loadBlock(int part) {
		// Normal use does not reach this, because hasBlock always returns true; any call throws.
		throw new RuntimeException("OPS");
	}
	
	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public int getBlockSize(int part) throws IOException {
		return packFile.recordLength(part);
	}

	@Override
	public void close() {
		// nothing to do
	}	

}
