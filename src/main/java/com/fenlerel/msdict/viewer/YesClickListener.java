package com.fenlerel.msdict.viewer;

import android.view.View;

/** "Yes": the word on the card was known. */
class YesClickListener implements View.OnClickListener {
    final FlashcardActivity activity;

    YesClickListener(FlashcardActivity activity) {
	this.activity = activity;
    }

    @Override
    public void onClick(View v) {
	activity.entry.getCursor().setResult(true);
    }
}
