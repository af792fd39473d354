/*
 * DictionarySegmentListener calls it with the newly chosen dictionary's description as the
 * language.
 */
package com.fenlerel.msdict.viewer.views;

public interface SearchLanguageChangeListener {
	void onSearchLanguageChanged(String language);
}
