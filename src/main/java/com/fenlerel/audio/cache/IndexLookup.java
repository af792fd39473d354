package com.fenlerel.audio.cache;

import com.fenlerel.storage.api.Index;
import com.fenlerel.msdict.engine.FormatException;
import com.fenlerel.msdict.index.Collator;

/**
 * Provides lookups in an index block.
 * 
 * This wraps the cache index in a lookup interface.
 * 
 */
public class IndexLookup {
	protected IndexCache index;
	protected Index resultSource;
	
	/**
	 * data holds the strcmp bytes that build the Collator. Bad data throws FormatException.
	 */
	public IndexLookup(Index resultSource, byte [] data) throws FormatException {
		Collator c = new Collator(data);
		index = new IndexCache(c);
		this.resultSource = resultSource;
	}
	
	public int lookupIndex(String startsWith) {
		IndexResult result = index.findEntry(startsWith);
		// On an exact match the page comes from resultSource. Otherwise it comes from the cached
		// entry.
		if (result.exact) {
			return index.lookupPage(resultSource, startsWith);
		}
		return result.page;
	}
}
