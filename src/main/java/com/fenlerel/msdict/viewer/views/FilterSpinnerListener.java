/*
 * The spinner counterpart of FilterSegmentListener: the chosen position is the filter mode, so
 * both controls share one numbering, and a cleared selection leaves the mode as it was.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.View;
import android.widget.AdapterView;

class FilterSpinnerListener implements AdapterView.OnItemSelectedListener {
	final SearchResultsView view;

	FilterSpinnerListener(SearchResultsView view) {
		this.view = view;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
		view.setFilterMode(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
