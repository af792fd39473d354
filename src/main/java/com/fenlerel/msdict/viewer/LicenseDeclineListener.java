package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

/** Decline on the licence agreement ends the program. */
final class LicenseDeclineListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	LicenseDeclineListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
}
