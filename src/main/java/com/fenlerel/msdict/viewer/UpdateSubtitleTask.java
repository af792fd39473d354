package com.fenlerel.msdict.viewer;

/** Puts the headword of the shown article back as the subtitle once the layout has changed under it. */
final class UpdateSubtitleTask implements Runnable
{
	final MainActivity activity;

	UpdateSubtitleTask(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.getSupportActionBar().setSubtitle(activity.subtitle);
	}
}
