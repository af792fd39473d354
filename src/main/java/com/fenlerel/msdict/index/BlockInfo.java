package com.fenlerel.msdict.index;

/**
 * One record of an index: its record number, how many entries it holds and
 * the greatest key in it.
 */
public class BlockInfo {
	public int block;
	public int count;
	public byte[] key;

	public BlockInfo(int block, int count, byte[] key) {
		this.block = block;
		this.count = count;
		this.key = key;
	}
}
