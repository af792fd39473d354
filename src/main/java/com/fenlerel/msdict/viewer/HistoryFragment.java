/*
 * The History tab as a ListContentFragment. onCreateView binds a HistoryAdapter over the shared
 * EntrySource, and getUrl gives each row's url for opening. The context menu opens or deletes one
 * entry, and the options menu clears the whole history. Every change goes through EntrySource,
 * whose notifications refresh the list through the adapter.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The History tab: the articles opened, newest first.
 */
public class HistoryFragment extends ListContentFragment
{
    EntrySource source;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getInstance returns the one shared history, so this tab and every other user of
        // EntrySource see the same entries.
        source = EntrySource.getInstance(getActivity());
        return createList(new HistoryAdapter(source));
    }

    @Override
    String getUrl(int position)
    {
        return source.getEntry(position).getKey();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(Menus.history_context, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();
        if (isMenuTarget() && (id == ViewIds.openHistoryItem || id == ViewIds.deleteHistoryItem))
        {
            // The position is that of the row that was long-pressed to open the context menu.
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            if (id == ViewIds.openHistoryItem)
            {
                open(position);
            }
            else
            {
                // remove saves and notifies, so the row disappears through the adapter's observer
                // with no explicit refresh here.
                source.remove(position);
            }
            return true;
        }
        // Items that are not this tab's, or a menu that is not aimed at this tab, go to the
        // superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(Menus.history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == ViewIds.clear_history)
        {
            // clear also saves and notifies, leaving an empty list on screen and in preferences.
            source.clear();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
