/*
 * Cancels the running verifier when the progress dialog is cancelled, and clears the owner's
 * references so a later start begins fresh.
 */
package com.fenlerel.msdict.activation;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final ActivationFlow owner;

	CancelListener(ActivationFlow owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (owner.verifier != null)
		{
			// Only sets a flag: the request keeps running but reports nothing.
			owner.verifier.cancel();
			owner.verifier = null;
			owner.progressDialog = null;
		}			
	}
	
}
