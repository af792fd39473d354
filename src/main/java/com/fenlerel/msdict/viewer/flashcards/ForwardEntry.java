/*
 * Flashcard entry that reads title and content from a BookmarkNode, passing findEntry the cursor's
 * current index plus one.
 */
package com.fenlerel.msdict.viewer.flashcards;

import com.fenlerel.msdict.index.BookmarkNode;

public class ForwardEntry extends CursorEntry {
    private BookmarkNode node;

    public ForwardEntry(int length, boolean shuffled, BookmarkNode node) {
        super(length, shuffled);
        this.node = node;
    }

    @Override
    public String getKey() {
        int i = cursor.current();
        BookmarkNode n = node.findEntry(i + 1);
        // A missing node yields empty strings for both key and value.
        return n != null ? n.getTitle() : "";
    }

    @Override
    public String getValue() {
        int i = cursor.current();
        BookmarkNode n = node.findEntry(i + 1);
        return n != null ? n.getContent() : "";
    }
}
