package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/**
 * Looks up the key of a flashcard and puts its article on the back of the card; a random word
 * gets its headword on the front. With a dictionary path as key it opens the dictionary the
 * random words come from.
 */
class FlashcardLoadTask extends DictionaryTask {
    final FlashcardActivity activity;

    FlashcardLoadTask(FlashcardActivity activity, String key) {
	super(key);
	this.activity = activity;
    }

    @Override
    public void onDictionary(String headword, Node node, String url) {
	// only the card shown now
	if (!name.equals(activity.entry.getKey()))
	    return;
	activity.articleView.setDocument(node);
	if (activity.entry.getValue() == null)
	    activity.questionView.setText(headword);
    }

    // the test on random words waits for their dictionary
    @Override
    public void onComplete() {
	if (activity.entry == null)
	    activity.onDictionaryOpened();
    }
}
