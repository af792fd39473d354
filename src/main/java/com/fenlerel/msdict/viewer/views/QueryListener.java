/*
 * Callbacks for query text edits and query submission, each returning a boolean.
 */
package com.fenlerel.msdict.viewer.views;

public interface QueryListener {

	boolean onQueryTextChange(String newText);

	boolean onQuerySubmit(String query);
}
