/*
 * Narrows the word list to the category picked in the spinner and reruns the current query. The
 * position is kept on the view, and the adapter gets the category name at that position, with the
 * first position passed as null.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.View;
import android.widget.AdapterView;

class CategorySpinnerListener implements AdapterView.OnItemSelectedListener {
	final SearchResultsView view;

	CategorySpinnerListener(SearchResultsView view) {
		this.view = view;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
		view.categoryIndex = position;
		// the first choice is "all categories"
		view.adapter.setCategory(position > 0 ? (String) view.categories.get(position) : null);
		// With no query entered yet there is nothing to search again.
		if (view.query != null) {
			view.search(view.query);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
