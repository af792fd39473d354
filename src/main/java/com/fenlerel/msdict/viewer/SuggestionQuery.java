package com.fenlerel.msdict.viewer;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.query.Uri2;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;

/**
 * Runs on the main thread for SearchSugguestionsProvider: asks each dictionary in turn for the
 * list of entries the word names (variant-list), then wakes the waiting provider.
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
        if (dictionaries == null)
            dictionaries = manager.getDictionaries();

        if (next < dictionaries.length) {
            final DictionaryInfo info = dictionaries[next++];
            QueryBuilder builder = new QueryBuilder();
            builder.setAction((byte) 3);
            builder.setText(query);

            manager.enqueue(new DictionaryTask(info.getPath() + "?" + builder.toString()) {
                @Override
                public void onDictionary(String keyword, Node list, String url) {
                    // <li><a href="?idx=N">headword</a></li> for each entry
                    for (Node item = list.getFirstChild(); item != null; item = item.getNextSibling()) {
                        Node link = item.getFirstChild();
                        cursor.addRow(new Object[] { cursor.getCount(),
                            SearchSugguestionsProvider.buildSuggestionText(link), info.getName(),
                            Uri2.resolve(Uri2.parse(url), link.getAttribute(1)).toString() });
                    }
                }

                @Override
                public void onComplete() {
                    SuggestionQuery.this.run();
                }

                @Override
                public void handleError(Throwable error) {
                    error.printStackTrace();
                }
            });
        } else {
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
