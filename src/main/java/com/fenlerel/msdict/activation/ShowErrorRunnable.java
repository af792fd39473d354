/*
 * Closes the progress dialog, clears the flow's verifier and dialog references, and shows the
 * error's message. Its OK button does nothing more, and the host is not told.
 */
package com.fenlerel.msdict.activation;

import android.app.AlertDialog;

import com.fenlerel.msdict.viewer.StringIds;

class ShowErrorRunnable implements Runnable {
	final ResultListener owner;
	final Throwable error;
	
	ShowErrorRunnable(ResultListener owner, Throwable error)
	{
		this.owner = owner;
		this.error = error;
	}
	
	@Override
	public void run()
	{
		owner.owner.progressDialog.dismiss();
		owner.owner.progressDialog = null;
		owner.owner.verifier = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.owner.activity);
		builder.setTitle(owner.owner.activity.getResources().getString(StringIds.error_title));
		builder.setMessage(error.getMessage());
		builder.setNeutralButton(android.R.string.ok, null);
		builder.show();							
	}
	
}
