/*
 * Asks the input method manager to show the soft keyboard for the search view's query text field,
 * and does nothing if the service is unavailable.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
	final SearchView searchView;

	ShowKeyboardRunnable(SearchView searchView) {
		this.searchView = searchView;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(searchView.mQueryTextView, 0);
		}
	}
}
