/*
 * Receives the outcome of the key input dialog. Only confirmation acts: it starts an
 * ActivationFlow's verification of the typed key for the fragment. Cancel and neutral do nothing.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.activation.ActivationFlow;
import com.fenlerel.msdict.activation.TextInputListener;

/** The key dialog's OK: the key goes to the licence server. */
class KeyEnteredListener implements TextInputListener {
	final ArticleDialogFragment fragment;

	KeyEnteredListener(ArticleDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onConfirmed(int requestCode, String input) {
		new ActivationFlow(fragment).startVerification(input);
	}

	@Override
	public void onCancelled(int requestCode) {
	}

	@Override
	public void onNeutral(int requestCode) {
	}
}
