/*
 * Keeps a window of 256 consecutive index records and maps an entry to the page offset stored in
 * its record. lookupPage refills the window from the Index around the entry's position, and
 * findEntry binary-searches that window without reading the Index. Null text in the first record
 * means no window is loaded yet.
 */
package com.fenlerel.audio.cache;

import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.index.Collator;
import com.fenlerel.storage.api.Index;
import com.fenlerel.storage.api.Record;

import java.io.IOException;

class IndexCache {
	protected Collator collator;
	protected Record[] entries;

	public IndexCache(Collator collator) {
		this.collator = collator;
		entries = new Record[256];
		for (int i = 0; i < 256; i++) {
			entries[i] = new Record();
		}
	}

	public int lookupPage(Index index, String entry) {
		FindResult found = index.find(entry, collator);
		if (found.end == -1L) {
			return 1;
		}
		long start = -1;

		if (entries[0].text != null) {
			if (collator.compare(entry.getBytes(), entries[0].text.getBytes(),
					false, false) < 0) {
				// When moving back, the new window holds 230 records before found.end; for
				// example, end 500 gives start 270.
				start = (found.end < 230 ? 0
						: found.end - 230);
			}
			if (collator.compare(entry.getBytes(), entries[256 - 1].text.getBytes(),
					false, false) > 0) {
				// When moving forward, only 25 records before found.end are kept.
				start = (found.end < 25 ? 0
						: found.end - 25);
			}
			Assert.assertTrue(start != -1);
		} else {
			// With no window yet, found.end is centred; for example, end 500 gives start 372.
			start = (found.end < 128 ? 0 : found.end - 128);
		}

		// Keeps the window inside the index; for example, size 600 turns start 372 into 344.
		if (start + 256 > index.getSize()) {
			start = index.getSize() - 256;
		}

		int page = 1;
		try {
			index.readWords(start, 256, entries);
		} catch (IOException e) {
			return page;
		}

		// found.start becomes a slot in the freshly read window; -1 keeps page 1.
		if (found.start != -1L) {
			Assert.assertTrue(found.start - start >= 0
					&& found.start - start < entries.length);
			page = entries[(int) (found.start - start)].offset;
		}

		return page;
	}

	/**
	 * An empty window, or an entry outside the first and last records, gives page 1 with the flag
	 * true. Otherwise the flag is false, and the page is the matching record's offset, or 1 if no
	 * record compares equal.
	 */
	public IndexResult findEntry(String entry) {
		if (entries[0].text == null) {
			return new IndexResult(this, 1, true);
		}

		int c = collator.compare(entry.getBytes(), entries[0].text.getBytes(),
				false, false);
		if (c < 0) {
			return new IndexResult(this, 1, true);
		}
		if (c == 0) {
			return new IndexResult(this, entries[0].offset, false);
		}

		c = collator.compare(entry.getBytes(), entries[256 - 1].text.getBytes(),
				false, false);
		if (c > 0) {
			return new IndexResult(this, 1, true);
		}

		// Both ends were compared already, so the search covers slots 1 to 254.
		int first = 1;
		int last = 256 - 2;

		if (c == 0) {
			return new IndexResult(this, entries[256 - 1].offset, false);
		}
		while (first <= last) {
			int middle = (first + last) / 2;
			c = collator.compare(entry.getBytes(), entries[middle].text.getBytes(),
					false, false);
			if (c < 0) {
				last = middle - 1;
			} else if (c > 0) {
				first = middle + 1;
			} else {
				return new IndexResult(this, entries[middle].offset, false);
			}
		}
		return new IndexResult(this, 1, false);
	}
}
