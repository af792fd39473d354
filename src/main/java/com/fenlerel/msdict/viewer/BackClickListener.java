package com.fenlerel.msdict.viewer;

import android.view.View;

/** The back button in the small app's header: the article shown before. */
class BackClickListener implements View.OnClickListener {
    final SearchSmallApp app;

    BackClickListener(SearchSmallApp app) {
	this.app = app;
    }

    @Override
    public void onClick(View v) {
	app._controller.goBack();
	app._btnBack.setEnabled(app._controller.canGoBack());
    }
}
