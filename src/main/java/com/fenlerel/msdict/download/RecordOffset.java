/*
 * One index entry of a pack file: where a record starts, its stored length and the owning file.
 */
package com.fenlerel.msdict.download;

class RecordOffset
{
	RecordOffset(PackFile owner, int length, long offset)
	{
		this.owner = owner;
		this.offset = offset;
		this.length = length;
	}
	
	long getOffset()
	{
		return this.offset;
	}
	
	final PackFile owner;
	private int length;
	private long offset;
}
