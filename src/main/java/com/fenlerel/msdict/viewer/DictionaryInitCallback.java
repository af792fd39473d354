package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/** Opens the dictionary the activity starts with; the start goes on once it is open. */
final class DictionaryInitCallback extends DictionaryTask
{
	final MainActivity activity;

	DictionaryInitCallback(MainActivity activity, String baseUrl)
	{
		super(baseUrl);
		this.activity = activity;
	}

	@Override
	public void onComplete()
	{
		if (!activity.isFinishing())
			activity.onResumeActivity();
	}
}
