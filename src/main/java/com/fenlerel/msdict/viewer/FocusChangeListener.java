package com.fenlerel.msdict.viewer;

import android.view.View;

/** Shows the dictionary buttons of the small app while its search field has the focus. */
class FocusChangeListener implements View.OnFocusChangeListener {
    final SearchSmallApp app;

    FocusChangeListener(SearchSmallApp app) {
	this.app = app;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
	app.findViewById(ViewIds.dictionary_selector).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
    }
}
