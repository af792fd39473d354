/*
 * A click in the settings dialog empties the shared EntrySource instance; which button was pressed
 * is not checked.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

class ClearHistoryListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    ClearHistoryListener(SettingsActivity activity) {
	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	EntrySource.getInstance(activity).clear();
    }
}
