/*
 * Walks a BookmarkNode tree depth first, parent before children, and gathers the content of every
 * node whose entry count is positive. The constructor first counts such nodes to size the list,
 * then collects them in the same order that findNode uses to map an index back to its node. It
 * also records once, at construction, whether the given history source held any entries.
 */
package com.fenlerel.msdict.viewer.flashcards;

import com.fenlerel.msdict.index.BookmarkNode;
import com.fenlerel.msdict.viewer.EntrySource;

import java.util.ArrayList;

/*
 * Collects the contents of the entries found in a BookmarkNode tree.
 */
public class EntryTree {
    /**
     * Stays null when the root is null or no node has entries; size() reports zero then.
     */
    private ArrayList entries;
    private boolean hasHistory;

    public EntryTree(BookmarkNode root, EntrySource history) {
        if (root != null) {
            int size = countNodes(root);
            if (size > 0) {
                entries = new ArrayList(size);
                collectEntries(root);
            }
        }

        hasHistory = history != null && history.getCount() > 0;
    }

    private int countNodes(BookmarkNode node) {
        int count = node.getEntryCount() > 0 ? 1 : 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            BookmarkNode child = node.getChild(i);
            if (child != null) {
                count += countNodes(child);
            }
        }

        return count;
    }

    private void collectEntries(BookmarkNode node) {
        if (node.getEntryCount() > 0) {
            entries.add(node.getContent());
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            BookmarkNode child = node.getChild(i);
            if (child != null) {
                collectEntries(child);
            }
        }
    }

    public int size() {
        return entries != null ? entries.size() : 0;
    }

    /*
     * Retrieve the Nth node that holds an entry, in the order used by collectEntries
     */
    public BookmarkNode findNode(int n, BookmarkNode node) {
        if (n < 0) {
            return null;
        }

        if (node.getEntryCount() > 0) {
            if (n == 0) {
                return node;
            }

            n--;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            BookmarkNode child = node.getChild(i);
            if (child != null) {
                BookmarkNode found = findNode(n, child);
                if (found != null)
                    return found;
                // Skips every entry-holding node in the child's subtree. With root, child A and
                // grandchild C under an entry-less child B all holding entries, findNode(2, root)
                // lowers n to 1 at root, A's search fails, n becomes 1 - countNodes(A) = 0, and
                // B's search returns C.
                n -= countNodes(child);
            }
        }
        return null;
    }

    public boolean hasHistory() {
        return hasHistory;
    }
}
