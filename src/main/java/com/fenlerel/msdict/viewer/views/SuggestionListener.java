/*
 * Callbacks for a submitted query and for a query chosen together with its dictionary.
 */
package com.fenlerel.msdict.viewer.views;

public interface SuggestionListener {

	void onQuerySubmitted(String query);

	void onItemSelected(String query, String dictionary);
}
