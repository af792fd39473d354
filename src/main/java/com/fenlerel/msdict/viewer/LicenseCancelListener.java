package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

/** Leaving the licence agreement without accepting it is declining it. */
final class LicenseCancelListener implements DialogInterface.OnCancelListener
{
	final MainActivity activity;

	LicenseCancelListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
