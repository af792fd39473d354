/*
 * When the registration dialog shows, takes its positive and neutral buttons and sends both clicks
 * to this listener. Setting the listeners on the buttons directly, not through the builder, keeps
 * the AlertDialog from dismissing on a click. Both buttons are disabled when the feature for the
 * fragment's dictionary index and order is already enabled.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.fenlerel.msdict.viewer.catalog.RegistrationManager;

/** Wires the registration dialog's Register and Buy buttons so that they leave the dialog open. */
class ShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
	final ArticleDialogFragment fragment;
	/**
	 * Kept so that onClick can tell the buttons apart; any other clicked view counts as Buy.
	 */
	Button btnRegister;

	ShowListener(ArticleDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		btnRegister = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		Button btnBuy = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
		btnRegister.setOnClickListener(this);
		btnBuy.setOnClickListener(this);

		// nothing to register or buy once registered
		RegistrationManager man = RegistrationManager.getInstance(fragment.getActivity());
		if (man.isFeatureEnabled(fragment.dictionaryIndex, fragment.dictionaryOrder)) {
			btnRegister.setEnabled(false);
			btnBuy.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnRegister)
			fragment.showRegistration();
		else
			fragment.openProductPage();
	}
}
