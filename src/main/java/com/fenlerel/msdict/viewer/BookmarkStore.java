/*
 * Loads the bookmark tree from the preferences once into the shared root and writes the whole tree
 * back on each save, then notifies the registered observers. Loading rebuilds the nesting from
 * each node's level alone. Saving clears every old key first and numbers the nodes depth-first, so
 * a parent always comes before its children.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;

import com.fenlerel.msdict.index.BookmarkNode;

/**
 * The bookmark tree, kept in MSDictApp's bookmark preferences: "count" nodes in depth-first order,
 * each with "name<i>", "level<i>" (1 for a child of the root) and, for a bookmark, "url<i>".
 */
class BookmarkStore
{
    static BookmarkNode root;
    static final DataSetObservable observers = new DataSetObservable();

    // read on first use; after that a null context finds the tree too
    static BookmarkNode getRoot(Context context)
    {
        if (root == null && context != null)
        {
            SharedPreferences prefs = MSDictApp.getBookmarkPreferences(context);
            root = new BookmarkNode(context.getString(R.string.tab_bookmarks), null);
            BookmarkNode node = root;
            int level = 0;
            int count = prefs.getInt("count", 0);
            for (int i = 0; i < count; i++)
            {
                int l = prefs.getInt("level" + i, 1);
                // Climb until node is one level above l; e.g. after a node at level 3, an entry at
                // level 1 climbs three times, back to the root.
                for (; level >= l; level--)
                {
                    node = node.getParent();
                }
                String name = prefs.getString("name" + i, "");
                String url = prefs.getString("url" + i, null);
                // The new node becomes the current one, so a following entry with a deeper level
                // nests under it.
                node = url == null ? node.addFolder(name) : node.addBookmark(name, url);
                level = l;
            }
        }
        return root;
    }

    static void save(Context context)
    {
        SharedPreferences.Editor editor = MSDictApp.getBookmarkPreferences(context).edit();
        editor.clear();
        // write returns the next free index, which equals the number of nodes written.
        editor.putInt("count", write(editor, root, 1, 0));
        editor.commit();
        observers.notifyChanged();
    }

    static int write(SharedPreferences.Editor editor, BookmarkNode folder, int level, int i)
    {
        for (int j = 0; j < folder.getChildCount(); j++)
        {
            BookmarkNode n = folder.getChild(j);
            editor.putString("name" + i, n.getName());
            editor.putInt("level" + i, level);
            if (n.getUrl() != null)
            {
                editor.putString("url" + i, n.getUrl());
            }
            // Children take the indexes right after their parent, from i + 1; the index returned
            // continues the numbering after the whole subtree.
            i = write(editor, n, level + 1, i + 1);
        }
        return i;
    }
}
