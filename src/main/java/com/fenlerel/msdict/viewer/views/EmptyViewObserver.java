/*
 * A changed or an invalidated data set both make the view re-check its empty view, so the empty
 * state follows every change of the list's data.
 */
package com.fenlerel.msdict.viewer.views;

import android.database.DataSetObserver;

class EmptyViewObserver extends DataSetObserver {
	final SearchResultsView view;

	EmptyViewObserver(SearchResultsView view) {
		this.view = view;
	}

	@Override
	public void onChanged() {
		view.updateEmptyView();
	}

	@Override
	public void onInvalidated() {
		view.updateEmptyView();
	}
}
