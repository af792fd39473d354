package com.fenlerel.msdict.viewer.views;

import android.widget.ListView;

import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/** A prefix locate: scrolls the word list to the position the dictionary reports. */
public class SearchTask extends DictionaryTask {
	final SearchResultsView view;

	public SearchTask(SearchResultsView view, String url) {
		super(url);
		this.view = view;
	}

	@Override
	public void onStatus(int index) {
		// the dictionary may have been opened by this task: show its words first
		view.adapter.notifyDataSetChanged();
		((ListView) view.findViewById(android.R.id.list)).setSelection(index);
	}
}
