/*
 * Reads numbered blocks from an offset into caller buffers, reports block sizes, closes.
 */
package com.fenlerel.msdict.index;

import java.io.IOException;

public interface BlockReader {
	public int readBlock(int blk, int offs, byte[] buf) throws IOException;
	public int getBlockSize(int blk) throws IOException;
	public void close();
}
