/*
 * Wraps MainActivity.hideSearchFragment as a Runnable, so it can be handed to code that runs
 * Runnables.
 */
package com.fenlerel.msdict.viewer;

final class HideSearchTask implements Runnable
{
	final MainActivity activity;

	HideSearchTask(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.hideSearchFragment();
	}
}
