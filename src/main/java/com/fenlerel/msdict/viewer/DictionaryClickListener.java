package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

/**
 * A dictionary button of the small app: the dictionary becomes the selected one, and the word in
 * the search field is looked up in it as when it is submitted (unless the trial has ended).
 */
class DictionaryClickListener implements View.OnClickListener {
    final SearchSmallApp app;
    final int dictionary;

    DictionaryClickListener(SearchSmallApp app, int dictionary) {
	this.app = app;
	this.dictionary = dictionary;
    }

    @Override
    public void onClick(View v) {
	// MSDictApp.getSelectedDictionary reads it from here
	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
	edit.putString("LastOpenDict", DictionaryManager.getInstance(app).getDictionaries()[dictionary].getPath());
	edit.commit();

	// the field's word is looked up as when it is submitted
	((EditText) app.findViewById(ViewIds.search_field)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
