package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/**
 * Looks up the entry a RandomSource drew whose record was still being fetched: the lookup waits
 * for the record as every lookup does, and then the RandomSource runs again.
 */
class DrawnEntryLoadTask extends DictionaryTask {

    final RandomSource source;

    DrawnEntryLoadTask(RandomSource source, String url) {
        super(url);
        this.source = source;
    }

    @Override
    public void onComplete() {
        getManager().enqueue(source);
    }
}
