/*
 * Clears MainActivity's downloadDialog field when that dialog is dismissed, so the activity keeps
 * no reference to a closed dialog.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

final class DownloadDialogDismissListener implements DialogInterface.OnDismissListener
{
	final MainActivity activity;

	DownloadDialogDismissListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		activity.downloadDialog = null;
	}
}
