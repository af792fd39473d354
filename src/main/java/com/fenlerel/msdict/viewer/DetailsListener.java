/*
 * Lets a fragment give its host activity a subtitle and query url.
 */
package com.fenlerel.msdict.viewer;

public interface DetailsListener {
	void showSearchResult(String subtitle, String query, boolean switchToCategoryPage);
}
