/*
 * Extends ActionBarSherlock's search field, registering itself as the field's own text listener
 * and passing each change and submit on to a QueryListener. An editor action on the inner text
 * field goes to a SubmitActionListener. Gaining focus posts a ShowKeyboardRunnable. Back, released
 * inside the field, ends the search through the HostActivity. From API level 24 on, setLanguage
 * sets the keyboard's language hint.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.HostActivity;

import java.util.Locale;

/**
 * The action bar's search field: ActionBarSherlock's SearchView reporting the query to the app's
 * QueryListener, with the keyboard set to the search language.
 */
public class SearchView extends com.actionbarsherlock.widget.SearchView
		implements com.actionbarsherlock.widget.SearchView.OnQueryTextListener {
	/**
	 * The inner text view, looked up by ActionBarSherlock's id in the constructor.
	 */
	TextView mQueryTextView;
	QueryListener queryListener;
	HostActivity searchActivity;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mQueryTextView = (TextView) findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
		mQueryTextView.setOnEditorActionListener(new SubmitActionListener(this));
		// The explicit super call registers this object with the base class, because this class's
		// own overload takes a QueryListener.
		super.setOnQueryTextListener(this);
	}

	public void setSearchActivity(HostActivity activity) {
		searchActivity = activity;
	}

	public void setOnQueryTextListener(QueryListener listener) {
		queryListener = listener;
	}

	public void setLanguage(String language) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A null language clears the hint; below API level 24 the call is skipped and nothing
			// changes.
			mQueryTextView.setImeHintLocales(language != null ? new LocaleList(Locale.forLanguageTag(language)) : null);
		}
	}

	void onSubmitQuery() {
		CharSequence query = getQuery();
		// Blank text is not submitted: "  " has a trimmed length of 0.
		if (query != null && TextUtils.getTrimmedLength(query) > 0) {
			onQueryTextSubmit(query.toString());
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Without a listener the result is false, so the event counts as unhandled.
		return queryListener != null && queryListener.onQuerySubmit(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return queryListener != null && queryListener.onQueryTextChange(newText);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean focused = super.requestFocus(direction, previouslyFocusedRect);
		if (focused) {
			// Posted to run after the focus change is done.
			post(new ShowKeyboardRunnable(this));
		}
		return focused;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Back in the search field ends the search
		if (searchActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
			// Only an uncanceled release counts, and returning true keeps the key from going on to
			// the keyboard or to the normal Back handling.
			searchActivity.onSearchDismissed();
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
