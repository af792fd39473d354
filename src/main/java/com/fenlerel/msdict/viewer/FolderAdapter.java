/*
 * Spinner adapter that lists every bookmark folder in preorder with the root first, so position p
 * is the folder that BookmarkDialog.positionInParent numbers p. The count is taken once at
 * construction and observers are ignored, so the list matches the tree as it was then. The
 * dropdown indents each folder by its depth, and the closed spinner shows the bare name.
 */
package com.fenlerel.msdict.viewer;

import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.msdict.index.BookmarkNode;

class FolderAdapter implements android.widget.SpinnerAdapter
{
    BookmarkNode root;
    int count;

    final BookmarkDialog dialog;

    FolderAdapter(BookmarkDialog d)
    {
        dialog = d;

        root = BookmarkStore.getRoot(dialog.getActivity());
        count = BookmarkDialog.countNodes(root);
    }

    /**
     * Walks down from the root. Position 0 is the root; otherwise it skips whole child subtrees by
     * their folder counts and descends into the child whose subtree holds the position. Example
     * with root [A holding A1, a bookmark, B]: 3 becomes 2, A's 2 folders leave 0, the bookmark's
     * 0 folders leave 0, and B is returned. Positions past the last folder give null.
     */
    BookmarkNode nodeAt(int i)
    {
        BookmarkNode n = root;
        if (i == 0)
        {
            return n;
        }
        else
        {
            --i;
            int j = 0;
            while (j < n.getChildCount())
            {
                int folders = BookmarkDialog.countNodes(n.getChild(j));
                if (i < folders)
                {
                    n = n.getChild(j);
                    if (i == 0)
                    {
                        return n;
                    }
                    else
                    {
                        --i;
                        j = 0;
                    }
                }
                else
                {
                    i -= folders;
                    ++j;
                }
            }
        }
        return null;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView text = (TextView) convertView;
        if (text == null)
        {
            // The layout depends on the platform level: from Honeycomb the activated list item is
            // used, and before it the spinner dropdown item.
            int layout = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                            android.R.layout.simple_list_item_activated_1 :
                            android.R.layout.simple_spinner_dropdown_item;
            text = (TextView) View.inflate(parent.getContext(), layout, null);
        }

        BookmarkNode n = nodeAt(position);
        String s = n.getName();
        // Adds two spaces per ancestor, so a folder two levels below the root gets four.
        while (n.getParent() != null)
        {
            n = n.getParent();
            s = "  " + s;
        }

        text.setText(s);
        return text;
    }

    @Override
    public Object getItem(int position)
    {
        return nodeAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Item ids are not used, and hasStableIds reports false.
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView text = (TextView) convertView;
        if (text == null)
        {
            text = (TextView) View.inflate(parent.getContext(),
                            android.R.layout.simple_spinner_item, null);
            text.setEllipsize(null);
        }

        BookmarkNode n = nodeAt(position);
        text.setText(n.getName());
        return text;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
    }
}
