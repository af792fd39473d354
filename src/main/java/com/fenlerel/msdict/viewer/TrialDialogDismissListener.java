package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

/** After "not available in the trial", the registration dialog follows. */
final class TrialDialogDismissListener implements DialogInterface.OnDismissListener
{
	final MainActivity activity;

	TrialDialogDismissListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		activity.maybeShowAboutDialog(true);
	}
}
