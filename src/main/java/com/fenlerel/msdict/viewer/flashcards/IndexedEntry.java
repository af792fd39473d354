/*
 * Flashcard entry that fetches key and value from an EntrySource at the cursor's current index,
 * which already reflects any shuffle order.
 */
package com.fenlerel.msdict.viewer.flashcards;

import com.fenlerel.msdict.viewer.EntrySource;

public class IndexedEntry extends CursorEntry {
    private EntrySource source;

    public IndexedEntry(int length, boolean shuffled, EntrySource source) {
        super(length, shuffled);
        this.source = source;
    }

    @Override
    public String getKey() {
        int i = cursor.current();
        return source.getEntry(i).getKey();
    }

    @Override
    public String getValue() {
        int i = cursor.current();
        return source.getEntry(i).getValue();
    }
}
