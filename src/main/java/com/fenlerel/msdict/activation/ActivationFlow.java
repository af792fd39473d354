/*
 * Runs one online key check. startVerification saves the key and builds a VoucherVerifier from the
 * LicenseManager's stored serial, current serial and two codes. It then shows a cancelable
 * progress dialog and starts the verifier thread. The runnables that ResultListener posts, and
 * CancelListener, read and clear these fields.
 */
package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.app.ProgressDialog;

import com.fenlerel.msdict.viewer.StringIds;

public class ActivationFlow {
	
	ActivationHost host = null;
	LicenseManager license;
	String key = null;
	Activity activity = null;
	EnterKeyDialog inputDialog = null;
	VoucherVerifier verifier = null;
	ProgressDialog progressDialog = null;

	public ActivationFlow(ActivationHost host)
	{
		this.host = host;
		activity = host.getHostActivity();
		license = LicenseManager.getInstance();
	}
	
	public void startVerification(String key)
	{
		this.key = key;
		
		verifier = new VoucherVerifier(activity, new ResultListener(this), this.key, 
				license.getStoredSerial(), license.getCurrentSerial(),
				license.getCodeFirst(), license.getCodeSecond(), false);
		// Assigned before start() because the result and error runnables dismiss this dialog.
		progressDialog = ProgressDialog.show(activity, 
				activity.getResources().getString(StringIds.activation_title), 
				activity.getResources().getString(StringIds.activation_check_message), 
				true, true, new CancelListener(this));
		verifier.start();
	}	
}
