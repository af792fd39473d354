/*
 * Treats every editor action on the query field as a submit and always reports the action as
 * handled.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;
import android.widget.TextView;

class SubmitActionListener implements TextView.OnEditorActionListener {
	final SearchView searchView;

	SubmitActionListener(SearchView searchView) {
		this.searchView = searchView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		searchView.onSubmitQuery();
		return true;
	}
}
