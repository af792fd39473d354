/*
 * Called on the verifier thread; each callback posts a runnable to the activity's UI thread, where
 * dialogs can be shown.
 */
package com.fenlerel.msdict.activation;

class ResultListener implements ActivationListener {
	final ActivationFlow owner;

	ResultListener(ActivationFlow owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onResult(int result) {
		owner.activity.runOnUiThread(new ShowResultRunnable(this, result));			
	}

	@Override
	public void onError(Throwable e) {
		owner.activity.runOnUiThread(new ShowErrorRunnable(this, e));				
	}
	
}
