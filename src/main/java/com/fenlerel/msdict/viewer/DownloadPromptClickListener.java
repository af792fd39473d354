/*
 * Handles the buttons of the whole-dictionary download prompt. The positive button hands over to
 * MainActivity.showDownloadDialog and nothing more. Any other button records the refusal on the
 * activity, and also in the default shared preferences when the dialog's check box is ticked.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

/** The "download the whole dictionary?" prompt: Download starts it; otherwise "don't ask again" is kept if ticked. */
final class DownloadPromptClickListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	DownloadPromptClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			activity.showDownloadDialog();
			return;
		}

		// The view is looked up on the dialog itself, so a layout without this check box gives
		// null and only skips the stored flag.
		CheckBox checkBox = (CheckBox)((Dialog)dialog).findViewById(R.id.check_box);
		if ((checkBox != null) && checkBox.isChecked())
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = preferences.edit();
			// Whatever reads this flag back must use exactly this key string.
			editor.putBoolean("suppres-download-prompt", true);
			editor.commit();
		}
		// This is set whether or not the box is ticked, but only the preference outlives this
		// activity object.
		activity.suppressDownloadPrompt = true;
	}
}
