package com.fenlerel.msdict.viewer;

/** Handles the intent that arrived while the activity could not take it yet. */
final class PendingTask implements Runnable
{
	final MainActivity activity;

	PendingTask(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if (activity.intentPending)
			activity.onNewIntent(activity.getIntent());
	}
}
