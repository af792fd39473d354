/*
 * The segment index is passed straight on as the filter mode, so segment order must match the mode
 * numbers setFilterMode takes.
 */
package com.fenlerel.msdict.viewer.views;

class FilterSegmentListener implements SegmentSelectListener {
	final SearchResultsView view;

	FilterSegmentListener(SearchResultsView view) {
		this.view = view;
	}

	@Override
	public void onSegmentSelected(int segment) {
		view.setFilterMode(segment);
	}
}
