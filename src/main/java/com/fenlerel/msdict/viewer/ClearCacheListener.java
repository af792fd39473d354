/*
 * A click in the settings dialog removes the data DictionaryManager keeps for this app; which
 * button was pressed is not checked.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

class ClearCacheListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    ClearCacheListener(SettingsActivity activity) {
	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	DictionaryManager.clearData(activity);
    }
}
