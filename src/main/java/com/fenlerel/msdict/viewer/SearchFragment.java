/*
 * Shows a SearchResultsView as the word list or the search overlay, and opens the article of a
 * clicked word. newInstance keeps the query and the left padding in the arguments, which
 * onCreateView applies. setActive and setQueryText store their values in fields, so calls made
 * while no view exists still take effect when onCreateView builds the next one. While the view
 * exists, the fragment's RefreshObserver is registered with DictionaryManager's pending-data
 * observers. Its refreshes reach refreshContent, which searches again when a filtered list was
 * incomplete.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenlerel.msdict.query.Query;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.query.SimpleUri;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchLanguageChangeListener;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

/**
 * The word list: the "Word list" tab, and the search overlay shown while the search field is open.
 * A click opens the word's article.
 */
public class SearchFragment extends BaseContentFragment
		implements SearchLanguageChangeListener, AdapterView.OnItemClickListener {
	/**
	 * Null before onCreateView and after onDestroyView, so each setter checks it and otherwise
	 * only stores its value.
	 */
	SearchResultsView resultsView;
	/**
	 * Outlives the view, so text set by setQueryText is searched again when the view is rebuilt.
	 */
	String query;
	/**
	 * Whether the scope bar shows; applied to each new view in onCreateView.
	 */
	boolean active = false;
	/**
	 * One instance, so the unregister in onDestroyView removes exactly the observer that
	 * onCreateView registered.
	 */
	final RefreshObserver observer = new RefreshObserver(this);

	public static SearchFragment newInstance(String query, int left) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("query", query);
		args.putInt("left", left);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		resultsView = (SearchResultsView) inflater.inflate(R.layout.search_results, container, false);
		if (getArguments() != null) {
			// the overlay starts below the search field
			resultsView.setPadding(getArguments().getInt("left"), 0, 0, 0);
			// Text set earlier through setQueryText, or kept from a previous view, takes
			// precedence over the argument.
			if (query == null) {
				query = getArguments().getString("query");
			}
		}

		resultsView.attachActivity(getActivity());
		resultsView.setupViews(getActivity());
		resultsView.setOnItemClickListener(this);
		resultsView.setOnSearchLanguageChangeListener(this);
		resultsView.setScopeBarVisible(active);
		resultsView.search(query != null ? query : "");
		// the words of a dictionary read online come in while the list shows
		DictionaryManager.getInstance(getActivity()).pendingDataObservers.registerObserver(observer);
		return resultsView;
	}

	@Override
	public void onDestroyView() {
		// Unregistered before the view is dropped, so later changes no longer schedule refreshes
		// of a fragment with no view.
		DictionaryManager.getInstance(getActivity()).pendingDataObservers.unregisterObserver(observer);
		resultsView = null;
		super.onDestroyView();
	}

	public void setActive(boolean active) {
		this.active = active;
		if (resultsView != null) {
			resultsView.setScopeBarVisible(active);
		}
	}

	public void setQueryText(String text) {
		query = text;
		if (resultsView != null) {
			resultsView.search(text);
		}
	}

	/** Marks the word whose article is shown */
	@Override
	public void setQuery(String url) {
		if (resultsView == null || url == null) {
			return;
		}
		String queryText = SimpleUri.parse(url).getQuery();
		Query articleQuery = queryText != null ? Query.parse(queryText) : null;
		// Only a location of type 2 carries an entry index; any other URL leaves the current mark
		// as it is.
		if (articleQuery != null && articleQuery.getLocationType() == 2) {
			// SearchAdapter.getView checks this index against each row's item id, and only while
			// the category is enabled.
			resultsView.getAdapter().selection = articleQuery.getIndex();
			resultsView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public boolean canSearch() {
		return true;
	}

	@Override
	public ContentModel getModel() {
		return resultsView != null ? resultsView.getAdapter() : null;
	}

	@Override
	protected void refreshContent() {
		if (resultsView != null) {
			// a filtered list that left out words still being fetched searches again
			QueryController controller = resultsView.getAdapter().getQueryController();
			// The same text is set again, so the controller builds its matches anew from the words
			// loaded by now.
			if (controller != null && controller.incomplete) {
				controller.setQuery(controller.query);
			}
			resultsView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		QueryBuilder builder = new QueryBuilder();
		builder.setAction((byte) 1);
		// The id is SearchAdapter.getItemId: the entry index itself in the full list, or
		// matches[position] when filtered, so the link names the real headword.
		builder.setIndex((int) id);
		String url = resultsView.getAdapter().getDictionary() + "?" + builder.toString();
		((NavigationListener) getActivity()).openDictionaryLink(this, url);
	}

	@Override
	public void onSearchLanguageChanged(String language) {
		((ContentListener) getActivity()).setSearchLanguage(language);
	}
}
