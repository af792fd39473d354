/*
 * Queued by TocFragment.refreshContent; when the dictionary answers, only the node reaches the
 * fragment, with the headword and url unused.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/** Reads the table of contents for a TocFragment. */
class TocLoadTask extends DictionaryTask {
	final TocFragment fragment;

	TocLoadTask(TocFragment fragment, String url) {
		super(url);
		this.fragment = fragment;
	}

	@Override
	public void onDictionary(String headword, Node node, String url) {
		fragment.showContents(node);
	}
}
