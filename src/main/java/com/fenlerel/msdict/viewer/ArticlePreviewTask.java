/*
 * Runs the RandomSource lookup and, if it produced an entry URL, either queues a
 * PreviewRefreshTask for that URL or, when RandomSource.isValid rejects it for the headword,
 * reports failure for this id.
 */
package com.fenlerel.msdict.viewer;

import java.util.Random;

class ArticlePreviewTask extends RandomSource {

    final ArticlePreviewService service;
    
    ArticlePreviewTask(ArticlePreviewService service, int id, DictionaryInfo[] info) {
	super(service, id, info);
	this.service = service;
    }

    ArticlePreviewTask(ArticlePreviewService service, int id, DictionaryInfo[] info, Random random) {
	super(service, id, info, random);
	this.service = service;
    }

    @Override
    public void run() {
	super.run();

	// A null entryUrl ends the task without reporting anything.
	if (entryUrl != null) {
	    if (RandomSource.isValid(entryUrl, getHeadword())) {
		PreviewRefreshTask refreshTask = new PreviewRefreshTask(service, id, entryUrl);
		getManager().enqueue(refreshTask);
	    }
	    else {
		service.reportFailure(id);
	    }
	}
    }
} // end of class ArticlePreviewTask
