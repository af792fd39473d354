/*
 * Turns the server's result code into an outcome on the UI thread. 0 saves the key in
 * LicenseManager and reports activation to the host; 2, 4 and 5 each get their own message. Any
 * other value gets the generic invalid-license message, and every error dialog's OK reports
 * activation off.
 */
package com.fenlerel.msdict.activation;

import android.app.AlertDialog;

import com.fenlerel.msdict.viewer.StringIds;

class ShowResultRunnable implements Runnable {
	final ResultListener owner;
	final int resultCode;
	
	ShowResultRunnable(ResultListener owner, int resultCode)
	{
		this.owner = owner;
		this.resultCode = resultCode;
	}
	
	@Override
	public void run() {
		owner.owner.progressDialog.dismiss();
		owner.owner.progressDialog = null;
		owner.owner.verifier = null;
		boolean isError = false;
		String message = "", title;
		title = owner.owner.activity.getResources().getString(StringIds.error_title);
		// Success shows no dialog.
		if (resultCode == 0)
		{
			owner.owner.license.setKey(owner.owner.key);
			owner.owner.host.onActivationChanged(true);
		}
		else
		if (resultCode == 2)
		{
			message = owner.owner.activity.getResources().getString(StringIds.reg_no_more_license);
			isError = true;
		}
		else
		if (resultCode == 4)
		{
			message = owner.owner.activity.getResources().getString(StringIds.reg_not_valid_device);
			isError = true;
		}
		else
		if (resultCode == 5)
		{
			message = owner.owner.activity.getResources().getString(StringIds.reg_not_valid_product);
			isError = true;
		}
		else
		{
			// Also covers raw non-digit bytes, and -1 from an empty body, which VoucherVerifier
			// passes through.
			message = owner.owner.activity.getResources().getString(StringIds.reg_no_valid_license);
			isError = true;
		}
		if (isError)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(owner.owner.activity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNeutralButton(android.R.string.ok, new DismissClickListener(this));
			builder.show();							
		}
	}
	
}
