package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.activation.InputValidator;
import com.fenlerel.msdict.activation.LicenseManager;

/** Checks the key typed in the key dialog: OK is enabled for a well-formed key only. */
class KeyDialogCancelListener implements InputValidator {
	final ArticleDialogFragment fragment;

	KeyDialogCancelListener(ArticleDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean validate(int requestCode, String input) {
		return input != null && LicenseManager.isValidKey(input);
	}

	@Override
	public String getErrorMessage() {
		return null;
	}
}
