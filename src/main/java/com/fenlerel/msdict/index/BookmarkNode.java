package com.fenlerel.msdict.index;

import java.util.ArrayList;

/*
 * A bookmark (a name and the url of its article) or a folder (no url) that holds bookmarks and folders.
 * For the flashcards a bookmark's title is its url and its content is its name.
 */
public class BookmarkNode {
    private String name;
    private final String url;
    private BookmarkNode parent;
    private final ArrayList<BookmarkNode> children = new ArrayList<BookmarkNode>();

    public BookmarkNode(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public BookmarkNode getParent() {
        return parent;
    }

    public BookmarkNode getChild(int i) {
        return children.get(i);
    }

    public int getChildCount() {
        return children.size();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return url;
    }

    public String getContent() {
        return name;
    }

    // the number of bookmarks (not folders) right in this folder
    public int getEntryCount() {
        int count = 0;
        for (BookmarkNode n : children) {
            if (n.url != null) {
                count++;
            }
        }
        return count;
    }

    public int getCount() {
        return getEntryCount();
    }

    // the k-th bookmark of this folder, counting from 1
    public BookmarkNode findEntry(int k) {
        for (BookmarkNode n : children) {
            if (n.url != null && --k == 0) {
                return n;
            }
        }
        return null;
    }

    public BookmarkNode addBookmark(String name, String url) {
        return add(new BookmarkNode(name, url));
    }

    public BookmarkNode addFolder(String name) {
        return add(new BookmarkNode(name, null));
    }

    private BookmarkNode add(BookmarkNode node) {
        node.parent = this;
        children.add(node);
        return node;
    }

    public void remove() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }

    public void moveTo(BookmarkNode folder) {
        // a folder does not go into itself or into one of its sub-folders
        for (BookmarkNode p = folder; p != null; p = p.parent) {
            if (p == this) {
                return;
            }
        }
        remove();
        folder.add(this);
    }
}
