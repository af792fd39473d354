package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

/**
 * The word list of a dictionary: all its headwords, or, with a filter mode, the headwords its
 * QueryController found.
 */
public class SearchAdapter extends BaseAdapter implements ContentModel {
	Activity activity;
	String dictionary;
	String category;
	QueryController queryController;
	boolean categoryEnabled = false;
	int selection = -1;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getDictionary() {
		return dictionary;
	}

	public void setDictionary(String dictionary) {
		this.dictionary = dictionary;
		if (queryController != null) {
			// A controller is bound to the dictionary it was made with, so a new one replaces it,
			// keeping the filter mode; it lists nothing until its query is set.
			queryController = new QueryController(this, queryController.filterMode);
		}
		notifyDataSetChanged();
	}

	/** -1 lists all headwords; 1 fuzzy, 2 keyword and 3 wildcard filter them */
	public void setFilterMode(int filterMode) {
		// Any negative mode turns filtering off; a new controller starts with no matches.
		queryController = filterMode < 0 ? null : new QueryController(this, filterMode);
		notifyDataSetChanged();
	}

	public QueryController getQueryController() {
		return queryController;
	}

	/** Limits a filtered search to the words holding a category's keyword, or to none with null */
	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public void setCategoryEnabled(boolean enabled) {
		categoryEnabled = enabled;
		notifyDataSetChanged();
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// SearchResultsView drops its scope observer whether or not it is registered
		try {
			super.unregisterDataSetObserver(observer);
		} catch (IllegalStateException e) {
		}
	}

	DictionaryManager getManager() {
		return DictionaryManager.getInstance(activity);
	}

	@Override
	public int getCount() {
		DictionaryManager manager = getManager();
		// The manager's entries belong to its current dictionary only; any other dictionary lists
		// nothing until it is opened.
		if (dictionary == null || !dictionary.equals(manager.getCurrentDictionaryName())) {
			return 0;
		}
		return queryController != null ? queryController.count : manager.getEntryCount();
	}

	@Override
	public Object getItem(int position) {
		return getManager().getEntryText((int) getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		// A filtered row maps to its entry index; an unfiltered row is the entry index.
		return queryController != null ? queryController.matches[position] : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows are reused, so text and check state are set again for every row. A row is checked
		// only while categories are enabled and its entry is the selected one; selection -1
		// matches no entry.
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
		}
		((TextView) row.findViewById(R.id.text)).setText((String) getItem(position));
		((Checkable) row).setChecked(categoryEnabled && getItemId(position) == selection);
		return row;
	}
}
