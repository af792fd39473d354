/*
 * Callback that is handed a search language as a string.
 */
package com.fenlerel.msdict.viewer;

public interface ContentListener {
	void setSearchLanguage(String searchLanguage);
}
