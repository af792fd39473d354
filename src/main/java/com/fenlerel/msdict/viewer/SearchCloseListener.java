/*
 * When the search view reports that it is closing, MainActivity hides its search fragment, and
 * onClose returns false.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.viewer.views.SearchView;

final class SearchCloseListener implements SearchView.OnCloseListener
{
	final MainActivity activity;

	SearchCloseListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onClose()
	{
		activity.hideSearchFragment();
		return false;
	}
}
