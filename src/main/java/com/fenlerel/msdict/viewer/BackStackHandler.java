package com.fenlerel.msdict.viewer;

import android.support.v4.app.FragmentManager;

/** Lays the panes out again after each change of the back stack; forgets the search overlay once it is popped. */
final class BackStackHandler implements FragmentManager.OnBackStackChangedListener
{
	final MainActivity activity;

	BackStackHandler(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onBackStackChanged()
	{
		if ((activity.searchFragment != null) && !activity.searchFragment.isAdded())
			activity.searchFragment = null;

		activity.updateLayout();
	}
}
