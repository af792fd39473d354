package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.views.QueryListener;

/** Typing in the open search field runs the search in the results; submitting opens the article of the word. */
final class SearchQueryListener implements QueryListener
{
	final MainActivity activity;

	SearchQueryListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// the field's text is also set back when the menu is made again: that is no search
		if ((activity.searchMenuItem == null) || !activity.searchMenuItem.isActionViewExpanded())
			return false;

		activity.showSearchFragment();
		if (activity.searchFragment != null)
			activity.searchFragment.setQueryText(newText);
		return true;
	}

	@Override
	public boolean onQuerySubmit(String query)
	{
		String baseUrl = MSDictApp.getSelectedDictionary(activity);
		if (baseUrl == null)
			return false;

		QueryBuilder builder = new QueryBuilder();
		builder.setAction((byte)1);
		builder.setText(query);
		activity.openDictionaryLink(null, baseUrl + "?" + builder.toString());
		return true;
	}
}
