package com.fenlerel.msdict.viewer;

import android.view.View;

/** "No": the word on the card was not known. */
class NoClickListener implements View.OnClickListener {
    final FlashcardActivity activity;

    NoClickListener(FlashcardActivity activity) {
	this.activity = activity;
    }

    @Override
    public void onClick(View v) {
	activity.entry.getCursor().setResult(false);
    }
}
