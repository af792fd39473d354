/*
 * Shows the settings screen, keeps the TextSize list preference's summary equal to its chosen
 * entry, and intercepts clicks on clear_cache and clear_history to ask for confirmation first.
 * Each confirmation dialog runs its clearing listener only on OK; Cancel and back just dismiss it.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class SettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

    void showClearCacheDialog() {
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle(StringIds.clear_cache_dialog_title);
	dialogBuilder.setMessage(StringIds.clear_cache_dialog_description);
	dialogBuilder.setCancelable(true);
	dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	dialogBuilder.setPositiveButton(android.R.string.ok, new ClearCacheListener(this));
	dialogBuilder.setNeutralButton(android.R.string.cancel, null);
	
	dialogBuilder.create().show();
    }
    
    void showClearHistoryDialog() {
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setTitle(StringIds.clear_history_dialog_title);
	dialogBuilder.setMessage(StringIds.clear_history_dialog_description);
	dialogBuilder.setCancelable(true);
	dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	dialogBuilder.setPositiveButton(android.R.string.ok, new ClearHistoryListener(this));
	dialogBuilder.setNeutralButton(android.R.string.cancel, null);
	
	dialogBuilder.create().show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlIds.settings);

	// change summary for textSize
	Preference textSize = findPreference("TextSize");
	textSize.setOnPreferenceChangeListener(this);
	String textSizeValue = getPreferenceManager().
	    getSharedPreferences().
	    getString("TextSize", "normal");
	// Called once by hand with the stored value, defaulting to "normal", so the summary is right
	// before any change.
	onPreferenceChange(textSize, textSizeValue);
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
	// Assumes p is a ListPreference, since this listener is registered only for TextSize. Setting
	// the value before getEntry makes the summary show the new entry's label, and returning true
	// accepts the change.
	ListPreference lp = (ListPreference) p;
	lp.setValue((String) newValue);
	lp.setSummary(lp.getEntry());
	return true;
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
	boolean rv = true;
	
	if (pref.getKey().equals("clear_cache")) {
	    showClearCacheDialog();
	}
	else if (pref.getKey().equals("clear_history")) {
	    showClearHistoryDialog();
	}
	else {
	    // Other preferences keep the default click behaviour.
	    rv = super.onPreferenceTreeClick(screen, pref);
	}
	
	return rv;
    }
}
