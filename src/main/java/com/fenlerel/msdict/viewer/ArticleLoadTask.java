package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.query.Query;
import com.fenlerel.msdict.query.SimpleUri;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/** Looks up the url of a WordDetailsFragment; only the latest lookup is shown. */
class ArticleLoadTask extends DictionaryTask {
	final WordDetailsFragment fragment;

	ArticleLoadTask(WordDetailsFragment fragment, String url) {
		super(url);
		this.fragment = fragment;
	}

	@Override
	public void onDictionary(String headword, Node node, String url) {
		// A lookup replaced by a newer one, so that fragment.task has changed, drops its result.
		if (fragment.task == this)
			fragment.showArticle(headword, node, url);
	}

	// the url of a word not found
	@Override
	public void onMessage(String url) {
		// The word shown comes from the query part of the url.
		if (fragment.task == this)
			fragment.showNotFound(Query.parse(SimpleUri.parse(url).getQuery()).getText());
	}
}
