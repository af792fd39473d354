package com.fenlerel.msdict.viewer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Looks up in the small app what is copied to the clipboard, unless the trial has ended. */
class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    final SearchSmallApp app;

    ClipChangeListener(SearchSmallApp app) {
	this.app = app;
    }

    @Override
    public void onPrimaryClipChanged() {
	ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
	if (clip != null && clip.getItemCount() > 0 && !app.isDisabled()) {
	    app._controller.search(clip.getItemAt(0).coerceToText(app).toString().trim());
	    app._btnBack.setEnabled(app._controller.canGoBack());
	}
    }
}
