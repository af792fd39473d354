package com.fenlerel.audio.cache;

/**
 * Represents a time range.
 */
public class TimeRange {
	long start;
	long end;
	
	public TimeRange(long startSecs, long endSecs) {
		start = startSecs;
		end = endSecs;
	}
}
