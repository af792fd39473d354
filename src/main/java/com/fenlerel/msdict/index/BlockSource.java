/*
 * Block reader that also reports block presence and loading state, and loads blocks.
 */
package com.fenlerel.msdict.index;

public interface BlockSource extends BlockReader {
	public boolean isLoaded();
	public boolean hasBlock(int blk);
	public void loadBlock(int blk);
	public boolean isComplete();
}
