/*
 * Base for a sorted word index of size entries, where zero means empty. Subclasses read parsed
 * entries with readWords and raw entry bytes with readBlock. find binary-searches those raw bytes
 * using a Collator.
 */
package com.fenlerel.storage.api;

import com.fenlerel.msdict.index.Collator;
import com.fenlerel.audio.cache.FindResult;

import java.io.IOException;

public abstract class Index {
	protected long size;
	
	public Index() {
	    size = 0;
	}
	
	abstract public void readWords(long index, int howMany, Record [] results) throws IOException;
	
	public boolean isEmpty() {
		return size == 0;
	}
	
    /**
     * Returns (guess, guess) on a match and (-1, last probed index) on a miss. It returns (-1, -1)
     * on an empty index or an IOException. Example: with size 5 and a word between entries 2 and
     * 3, it probes 2 and then 3, and returns (-1, 3).
     */
    public FindResult find(String word, Collator collator) {
        FindResult result;
        System.out.println("findWord: " + word);        
        try {
            long currentMax = size - 1;
            long currentMin = 0;
            long guess = -1;
            while (currentMin <= currentMax) {
                guess = (currentMax + currentMin) / 2;
                int comparison;
                // word.getBytes encodes with the platform default charset before comparing.
                comparison = collator.compare(word.getBytes(), readBlock(guess), false, false);
                if (comparison < 0) {
                    currentMax = guess - 1;
                } else if (comparison > 0) {
                    currentMin = guess + 1;
                } else {                    
                    return (new FindResult(guess, guess));
                }
            }
            result = new FindResult(-1, guess);
        } catch (IOException e) {
            result = new FindResult(-1, -1);
        }
        return result;
    }
    
	protected abstract byte [] readBlock(long idx) throws IOException;
			
    public long getSize() {
        return size;
    }
}
