/*
 * Base for flashcard entries that step through a fixed number of items with an ItemCursor, exposed
 * through getCursor; subclasses turn the cursor's current index into key and value text.
 */
package com.fenlerel.msdict.viewer.flashcards;

public abstract class CursorEntry implements KeyValue {
    protected ItemCursor cursor;

    CursorEntry(int length, boolean shuffled) {
        cursor = new ItemCursor(length, shuffled);
    }

    public ItemCursor getCursor() {
        return cursor;
    }

    public boolean hasPrevious() {
        return cursor.hasPrevious();
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    /**
     * Unlike ItemCursor.previous and next, which assert, these moves do nothing at either end of
     * the sequence.
     */
    public void movePrevious() {
        if (hasPrevious()) {
            cursor.previous();
        }
    }

    public void moveNext() {
        if (hasNext()) {
            cursor.next();
        }
    }
}
