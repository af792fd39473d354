/*
 * OK handler for a failed-activation dialog. It tells the host that activation is off, reaching it
 * through ShowResultRunnable, ResultListener and ActivationFlow.
 */
package com.fenlerel.msdict.activation;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final ShowResultRunnable owner;
	
	DismissClickListener(ShowResultRunnable owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.owner.host.onActivationChanged(false);
	}		
}
