package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Accept on the licence agreement: it is not shown again, and the start goes on. */
final class LicenseAcceptListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	LicenseAcceptListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("show_license_agreement", false);
		editor.commit();

		activity.licenseShown = false;
		activity.onResumeActivity();
	}
}
