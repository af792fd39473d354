/*
 * Adapts the EntrySource history to a list view. Each row is a single platform text row that shows
 * an entry's headword, and each row's id is its position. Observers registered on the adapter are
 * also registered on the source, so the notifyChanged in save refreshes the list.
 */
package com.fenlerel.msdict.viewer;

import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class HistoryAdapter extends BaseAdapter
{
    final EntrySource source;

    HistoryAdapter(EntrySource source)
    {
        this.source = source;
    }

    static TextView inflateRow(ViewGroup parent)
    {
        // From Honeycomb on, the activated row layout is used so that a checked row can show as
        // highlighted; older versions get the plain row.
        int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                        android.R.layout.simple_list_item_activated_1 :
                        android.R.layout.simple_list_item_1;
        return (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public int getCount()
    {
        return source.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return source.getEntry(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are reused as they are, since every row comes from the same layout.
        TextView text = convertView != null ? (TextView) convertView : inflateRow(parent);
        text.setText(source.getEntry(position).getValue());
        return text;
    }

    // the list hears of the changes made to the history elsewhere as well
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
        // Without this, changes saved in EntrySource would not reach the list until something else
        // refreshed it.
        source.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);
        source.unregisterObserver(observer);
    }
}
