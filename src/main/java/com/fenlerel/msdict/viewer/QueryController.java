package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.index.TextMatcher;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/**
 * A filtered search: opens the adapter's dictionary, keeps the headwords that the filter mode's
 * matcher accepts (and that hold the chosen category as a keyword) and hands them to the adapter.
 */
public class QueryController extends DictionaryTask {
	final SearchAdapter adapter;
	final int filterMode;
	String query;
	/**
	 * Sized to the entry count; only the first count items are results.
	 */
	int[] matches = new int[0];
	int count = 0;
	/** words were still being fetched when the filter last ran, and were left out */
	boolean incomplete;

	QueryController(SearchAdapter adapter, int filterMode) {
		super(adapter.getDictionary());
		this.adapter = adapter;
		this.filterMode = filterMode;
	}

	public void setQuery(String query) {
		this.query = query;
		DictionaryManager manager = adapter.getManager();
		// Dequeued before enqueueing, so the task is queued once however often the query changes.
		manager.dequeue(this);
		manager.enqueue(this);
	}

	boolean accepts(String word) {
		// A null or empty query, or an unknown filter mode, keeps every word.
		if (query == null || query.length() == 0) {
			return true;
		}
		switch (filterMode) {
			case 1:
				return TextMatcher.matchesFuzzy(word, query);
			case 2:
				return TextMatcher.matches(word, query);
			case 3:
				return TextMatcher.matchesWildcard(word, query);
			default:
				return true;
		}
	}

	@Override
	public void onComplete() {
		DictionaryManager manager = adapter.getManager();
		int total = manager.getEntryCount();
		int[] found = new int[total];
		int n = 0;
		incomplete = false;
		for (int i = 0; i < total; i++) {
			String word = manager.getEntryText(i);
			// A null word is a record still being fetched: it is skipped, and the flag lets a
			// refresh search again.
			incomplete |= word == null;
			if (word != null && accepts(word)
					&& (adapter.category == null || TextMatcher.matches(word, adapter.category))) {
				found[n++] = i;
			}
		}
		// Published only after the scan, so the adapter never reads a half-filled result.
		matches = found;
		count = n;
		adapter.notifyDataSetChanged();
	}
}
