package com.fenlerel.audio.cache;

/**
 * Where Index.find found a word: start is its position in the index, -1 when
 * it is not there; end is the position the search ended at.
 */
public class FindResult {
	long start;
	long end;
	
	/**
	 * Both positions are stored as given; nothing checks their range.
	 */
	public FindResult(long start, long end) {
		this.start = start;
		this.end = end;
	}
}
