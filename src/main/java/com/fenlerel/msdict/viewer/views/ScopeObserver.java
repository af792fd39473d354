package com.fenlerel.msdict.viewer.views;

import android.database.DataSetObserver;

/** Waits for the selected dictionary to be loaded, then sets up the scope views for it. */
class ScopeObserver extends DataSetObserver {
	final SearchResultsView view;

	ScopeObserver(SearchResultsView view) {
		this.view = view;
	}

	@Override
	public void onChanged() {
		view.updateScopeViews();
	}
}
