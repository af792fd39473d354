package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.query.Query;
import com.fenlerel.msdict.query.SimpleUri;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/** Looks up the url of an ArticleController; only the latest lookup is shown. */
class ControllerLoadTask extends DictionaryTask {
    final ArticleController controller;

    ControllerLoadTask(ArticleController controller, String url) {
	super(url);
	this.controller = controller;
    }

    // the small app's trial check holds once the lookup has opened the dictionary
    @Override
    public void onDictionary(String headword, Node node, String url) {
	// A superseded lookup drops its result. The controller's context must be a SearchSmallApp, or
	// the cast fails.
	if (controller.task == this && !((SearchSmallApp) controller.context).isDisabled())
	    controller.articleView.setDocument(node);
    }

    // the url of a word not found
    @Override
    public void onMessage(String url) {
	if (controller.task == this)
	    controller.showNotFound(Query.parse(SimpleUri.parse(url).getQuery()).getText());
    }
}
