/*
 * Lists the direct children of one bookmark folder, each row a text view showing the node's name,
 * with a folder icon when the node has no url. Positions map straight to child indexes and also
 * serve as item ids. Observers join both the adapter and BookmarkStore.observers, so
 * BookmarkStore.save refreshes the list.
 */
package com.fenlerel.msdict.viewer;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlerel.msdict.index.BookmarkNode;

class BookmarksAdapter extends BaseAdapter
{
    final BookmarkNode folder;

    BookmarksAdapter(BookmarkNode folder)
    {
        this.folder = folder;
    }

    @Override
    public int getCount()
    {
        return folder.getChildCount();
    }

    @Override
    public Object getItem(int position)
    {
        return folder.getChild(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are reused as they are; new ones come from the history list's row layout.
        TextView text = convertView != null ? (TextView) convertView : HistoryAdapter.inflateRow(parent);
        BookmarkNode n = folder.getChild(position);
        text.setText(n.getName());
        // A drawable id of 0 clears the folder icon left on a recycled row.
        text.setCompoundDrawablesWithIntrinsicBounds(n.getUrl() == null ? DrawableIds.ic_folder : 0, 0, 0, 0);
        return text;
    }

    // the list hears of the changes saved to the bookmarks elsewhere as well
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
        BookmarkStore.observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);
        BookmarkStore.observers.unregisterObserver(observer);
    }
}
