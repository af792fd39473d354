package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;

/** Close on the registration dialog: as a cancel, it closes the dictionary once the trial has expired. */
class CloseButtonListener implements DialogInterface.OnClickListener {
	final ArticleDialogFragment fragment;

	CloseButtonListener(ArticleDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.onCancel(dialog);
	}
}
