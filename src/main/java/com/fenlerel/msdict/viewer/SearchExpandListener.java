package com.fenlerel.msdict.viewer;

import com.actionbarsherlock.view.MenuItem;

/** Opening the search field shows the search results over the content; closing it takes them away. */
final class SearchExpandListener implements MenuItem.OnActionExpandListener
{
	final MainActivity activity;

	SearchExpandListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		activity.showSearchFragment();
		activity.updateLayout();
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		activity.hideSearchFragment();
		activity.updateLayout();
		return true;
	}
}
