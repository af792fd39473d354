/*
 * Search results panel: a list backed by SearchAdapter plus a scope bar for choosing dictionary,
 * match mode and category. setupViews needs the child views to exist. It binds the adapter and
 * fills the segmented control with dictionary names when several dictionaries are installed, or
 * with match modes when there is one, then calls updateScopeViews. search either hands the text to
 * the adapter's existing query controller or queues a new SearchTask, replacing any pending one.
 * Two data-set observers keep the empty view and the scope widgets in step with the adapter.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.QueryController;
import com.fenlerel.msdict.viewer.SearchAdapter;
import com.fenlerel.msdict.viewer.StringIds;
import com.fenlerel.msdict.viewer.ViewIds;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsView extends LinearLayout {
	/**
	 * Last searched text, kept so that a filter-mode change can rerun the search.
	 */
	String query;
	DictionaryTask searchTask;
	SearchAdapter adapter = new SearchAdapter();
	/**
	 * Category labels for the category spinner, with the all-categories label first; null when
	 * none are shown.
	 */
	List categories = null;
	/**
	 * Position reapplied to the category spinner whenever its adapter is rebuilt.
	 */
	int categoryIndex = 0;
	/**
	 * Description of the single installed dictionary, reported to the search-language listener;
	 * stays null when several are installed.
	 */
	String scopeKey = null;

	SearchLanguageChangeListener searchLanguageListener;

	final DataSetObserver emptyObserver = new EmptyViewObserver(this);

	/**
	 * updateScopeViews registers this only while the adapter's dictionary differs from the
	 * manager's current dictionary.
	 */
	final DataSetObserver adapterObserver = new ScopeObserver(this);

	public SearchResultsView(Context context) {
		this(context, null);
	}

	public SearchResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void updateEmptyView() {
		// The empty view shows only when a query controller exists and the adapter has no rows, so
		// it stays hidden before the first search.
		boolean empty = adapter.getQueryController() != null && adapter.isEmpty();
		findViewById(android.R.id.empty).setVisibility(
				empty ? View.VISIBLE : View.INVISIBLE
		);
	}

	void setFilterMode(int filterMode) {
		int adapterFilterMode;
		// Modes 1 to 3 pass through unchanged; any other value, including spinner position 0 (no
		// filter), becomes -1.
		switch (filterMode) {
			case 1:
				adapterFilterMode = 1;
				break;
			case 2:
				adapterFilterMode = 2;
				break;
			case 3:
				adapterFilterMode = 3;
				break;
			default:
				adapterFilterMode = -1;

		}
		adapter.setFilterMode(adapterFilterMode);
		// Reruns the last search so the results reflect the new mode; before the first search
		// nothing runs.
		if (query != null) {
			search(query);
		}
	}

	public void attachActivity(Activity activity) {
		adapter.setActivity(activity);
	}

	public void setupViews(Context context) {
		adapter.setDictionary(MSDictApp.getSelectedDictionary(context));
		((ListView) findViewById(android.R.id.list)).setAdapter(adapter);

		DictionaryInfo[] dictionaries = DictionaryManager.getInstance(context).getDictionaries();
		// With several dictionaries, segments choose the dictionary and a spinner chooses the
		// match mode. With exactly one, the segments choose the mode. With none, neither is
		// filled.
		if (dictionaries.length > 1) {
			ArrayAdapter<String> filterAdapter;
			int defaultIndex = 0;
			SegmentedControl control = (SegmentedControl) findViewById(ViewIds.scope_segments);
			control.setVisibility(View.VISIBLE);
			// The listener must be set before addSegment, since adding the first segment selects
			// it and notifies the listener.
			control.setOnSegmentSelectListener(new DictionarySegmentListener(this));

			// The segment whose path matches the saved selection starts selected; if none matches,
			// the first one does.
			final String lastSelectedDict = MSDictApp.getSelectedDictionary(getContext());

			for (int i = 0; i < dictionaries.length; i++) {
				DictionaryInfo di = dictionaries[i];
				if (lastSelectedDict.equals(di.getPath())) {
					defaultIndex = i;
				}
				control.addSegment(di.getName());
			}

			control.setCurrentSegment(defaultIndex);

			// Positions 0 to 3 of this list are the values updateScopeViews passes to
			// setFilterMode, where 0 maps to -1.
			List<String> choices = new ArrayList<String>();
			choices.add(context.getString(StringIds.filter_none));
			choices.add(context.getString(StringIds.filter_fuzzy));
			choices.add(context.getString(StringIds.filter_keyword));
			choices.add(context.getString(StringIds.filter_wild_card));

			filterAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, choices);
			filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Spinner sp = (Spinner) findViewById(ViewIds.scope_spinner);
			sp.setAdapter(filterAdapter);
			sp.setOnItemSelectedListener(new FilterSpinnerListener(this));
		} else if (dictionaries.length == 1) {
			// With one dictionary, its description becomes the scope key and is reported to a
			// listener that is already registered.
			scopeKey = dictionaries[0].getDescription();
			if (searchLanguageListener != null) {
				searchLanguageListener.onSearchLanguageChanged(dictionaries[0].getDescription());
			}

			SegmentedControl control = (SegmentedControl) findViewById(ViewIds.scope_segments);
			// Set before the segments are added for the same reason as the multi-dictionary
			// branch: the first added segment notifies it.
			control.setOnSegmentSelectListener(new FilterSegmentListener(this));
			control.addSegment(context.getString(StringIds.filter_none));
			control.addSegment(context.getString(StringIds.filter_fuzzy));
			control.addSegment(context.getString(StringIds.filter_keyword));
			control.addSegment(context.getString(StringIds.filter_wild_card));
		}

		Spinner categorySpinner = (Spinner) findViewById(ViewIds.category);
		categorySpinner.setOnItemSelectedListener(new CategorySpinnerListener(this));

		updateScopeViews();

		adapter.registerDataSetObserver(emptyObserver);

		updateEmptyView();
	}

	public void search(String query) {
		this.query = query;

		// Nothing is searched until the adapter has a dictionary, but the query is still stored
		// for later reruns.
		if (adapter != null && adapter.getDictionary() != null) {
			QueryController searchQueryController = adapter.getQueryController();

			if (searchQueryController != null) {
				// An existing controller is reused by giving it the new text instead of starting a
				// task.
				searchQueryController.setQuery(this.query);
			} else {
				QueryBuilder queryBuilder = new QueryBuilder();
				queryBuilder.setAction((byte) 0);
				queryBuilder.setText(query);

				// The task URL is the adapter's dictionary, then '?', then the string form of a
				// query built with action 0 and the search text.
				String queryUrl = adapter.getDictionary() + "?" + queryBuilder.toString();
				DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext());

				// The earlier task is dequeued first, so only the latest query stays queued.
				dictionaryManager.dequeue(searchTask);
				searchTask = new SearchTask(this, queryUrl);
				dictionaryManager.enqueue(searchTask);
			}
		}
	}

	void updateScopeViews() {
		// Unregistered first, so repeated calls never register the observer twice.
		adapter.unregisterDataSetObserver(adapterObserver);

		DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext());

		// If the adapter's dictionary is not the manager's current one, the scope widgets are left
		// as they are and only the observer is registered.
		if (!adapter.getDictionary().equals(dictionaryManager.getCurrentDictionaryName())) {
			adapter.registerDataSetObserver(adapterObserver);
		} else {
			categories = null;
			Spinner spinner = (Spinner) findViewById(ViewIds.scope_spinner);
			Spinner categorySpinner = (Spinner) findViewById(ViewIds.category);
			View segmentsContainer = findViewById(ViewIds.scope_segments);

			// Dictionaries without categories show the segments, and also the match-mode spinner
			// when several dictionaries exist; the category spinner is hidden and emptied.
			if (!dictionaryManager.hasCategories()) {
				segmentsContainer.setVisibility(View.VISIBLE);

				if (dictionaryManager.getDictionaries().length > 1) {
					spinner.setVisibility(View.VISIBLE);
					// the spinner calls its listener only when its choice changes
					setFilterMode(spinner.getSelectedItemPosition());
				}

				categorySpinner.setVisibility(View.GONE);
				categorySpinner.setAdapter(null);
			} else {
				if (dictionaryManager.getCategoryCount() > 0) {
					categories = new ArrayList();
					categories.add(getContext().getString(StringIds.menu_all_categories));

					// With 3 categories the list holds 4 labels, the all-categories label at index
					// 0.
					for (int i = 0; i < dictionaryManager.getCategoryCount(); ++i) {
						categories.add(dictionaryManager.getCategory(i));
					}
				}

				// Dictionaries with categories always search in mode 2.
				adapter.setFilterMode(2);

				if (dictionaryManager.getDictionaries().length > 1) {
					segmentsContainer.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);
				} else
					findViewById(ViewIds.scope_bar).setVisibility(View.GONE);

				if (categories != null) {
					ArrayAdapter<CharSequence> categoryAdapter;
					categoryAdapter = new ArrayAdapter(getContext(),
							android.R.layout.simple_spinner_item, categories);
					categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					categorySpinner.setVisibility(View.VISIBLE);
					categorySpinner.setAdapter(categoryAdapter);
					// Restores the previously chosen category after the adapter is replaced.
					categorySpinner.setSelection(categoryIndex);
				}
			}
		}
	}

	public SearchAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		((ListView) findViewById(android.R.id.list)).setOnItemClickListener(itemClickListener);
	}

	public void setOnSearchLanguageChangeListener(SearchLanguageChangeListener searchLanguageChangeListener) {
		this.searchLanguageListener = searchLanguageChangeListener;
		if (searchLanguageListener != null) {
			// A new listener is told the current scope key at once; it is null unless exactly one
			// dictionary was set up.
			searchLanguageListener.onSearchLanguageChanged(scopeKey);
		}
	}

	public void setScopeBarVisible(boolean visible) {
		// The bar shows only if requested and the segments are visible; otherwise it is gone
		// whatever was asked.
		boolean scopeVisibility = visible & findViewById(ViewIds.scope_segments).getVisibility() == View.VISIBLE;
		View scopeBar = findViewById(ViewIds.scope_bar);
		if (scopeVisibility) {
			scopeBar.setVisibility(View.VISIBLE);
		} else {
			scopeBar.setVisibility(View.GONE);
		}
	}
}
