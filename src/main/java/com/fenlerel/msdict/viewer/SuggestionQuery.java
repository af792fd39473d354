package com.fenlerel.msdict.viewer;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.fenlerel.msdict.index.TextMatcher;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/**
 * Runs on the main thread for SearchSugguestionsProvider: asks each dictionary in turn where the
 * word falls in its list (locate) and takes up to ten headwords from there on that start with it,
 * then wakes the waiting provider.
 */
class SuggestionQuery implements Runnable {

    final SearchSugguestionsProvider provider;
    final String query;
    final MatrixCursor cursor = new MatrixCursor(SearchSugguestionsProvider.SUGGESTION_COLUMNS);
    DictionaryInfo[] dictionaries;
    int next;

    SuggestionQuery(SearchSugguestionsProvider provider, String query) {
        this.provider = provider;
        this.query = query;
    }

    Cursor getCursor() {
        return cursor;
    }

    @Override
    public void run() {
        DictionaryManager manager = DictionaryManager.getInstance(provider.getContext());
        // The dictionary list is read once, on the first run; later runs walk the same array.
        if (dictionaries == null)
            dictionaries = manager.getDictionaries();

        if (next < dictionaries.length) {
            // Each run queues one dictionary's lookup; its onComplete runs this again for the
            // next.
            final DictionaryInfo info = dictionaries[next++];
            QueryBuilder builder = new QueryBuilder();
            builder.setAction((byte) 0);
            builder.setText(query);

            manager.enqueue(new DictionaryTask(info.getPath() + "?" + builder.toString()) {
                // Stays -1 if no status arrives, and then no word is taken.
                int position = -1;

                @Override
                public void onStatus(int index) {
                    position = index;
                }

                @Override
                public void onComplete() {
                    // the headwords from the located one on, while they start with the query
                    DictionaryManager manager = getManager();
                    // At most ten rows per dictionary, never past its last entry; the first word
                    // not starting with the query ends the scan.
                    for (int i = position, end = Math.min(position + 10, manager.getEntryCount()); i >= 0 && i < end; i++) {
                        String word = manager.getEntryText(i);
                        if (word == null || !TextMatcher.matchesWildcard(word, query + "*"))
                            break;
                        // The row id is the running row count, so ids stay unique across
                        // dictionaries.
                        cursor.addRow(new Object[] { cursor.getCount(), word, info.getName(), info.getPath() + "?idx=" + i });
                    }
                    SuggestionQuery.this.run();
                }

                @Override
                public void handleError(Throwable error) {
                    error.printStackTrace();
                }
            });
        } else {
            // After the last dictionary, the provider waiting on this object is woken.
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
