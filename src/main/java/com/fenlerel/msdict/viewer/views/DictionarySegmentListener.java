/*
 * The segment index picks from DictionaryManager's dictionary array, so the segments must follow
 * that array's order, and an index past its end throws. The choice is saved first, then the
 * adapter moves to the dictionary's path, its description becomes the scope key passed to the
 * search-language listener, the scope views refresh and any current query runs again.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

/** Switches the word list to another dictionary and remembers it as the selected one. */
class DictionarySegmentListener implements SegmentSelectListener {
	final SearchResultsView view;

	DictionarySegmentListener(SearchResultsView view) {
		this.view = view;
	}

	@Override
	public void onSegmentSelected(int segment) {
		Context context = view.getContext();
		DictionaryInfo dictionary = DictionaryManager.getInstance(context).getDictionaries()[segment];

		// MSDictApp.getSelectedDictionary reads it from here
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("LastOpenDict", dictionary.getPath());
		// commit writes at once, so the saved choice is in place before the new search starts.
		edit.commit();

		view.adapter.setDictionary(dictionary.getPath());
		view.scopeKey = dictionary.getDescription();
		if (view.searchLanguageListener != null) {
			view.searchLanguageListener.onSearchLanguageChanged(view.scopeKey);
		}
		view.updateScopeViews();
		if (view.query != null) {
			view.search(view.query);
		}
	}
}
