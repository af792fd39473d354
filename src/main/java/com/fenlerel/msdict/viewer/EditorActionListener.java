package com.fenlerel.msdict.viewer;

import android.view.KeyEvent;
import android.widget.TextView;

/** The search field of the small app: the submitted word is looked up, unless the trial has ended. */
class EditorActionListener implements TextView.OnEditorActionListener {
    final SearchSmallApp app;

    EditorActionListener(SearchSmallApp app) {
	this.app = app;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	if (!app.isDisabled()) {
	    app._controller.search(v.getText().toString());
	    app._btnBack.setEnabled(app._controller.canGoBack());
	}
	return true;
    }
}
