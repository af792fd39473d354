package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The History tab: the articles opened, newest first.
 */
public class HistoryFragment extends BaseContentFragment implements ContentModel, AdapterView.OnItemClickListener
{
    EntrySource source;
    HistoryAdapter adapter;
    ListView list;
    String query;
    boolean categoryEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        source = EntrySource.getInstance(getActivity());
        adapter = new HistoryAdapter(source);
        list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        registerForContextMenu(list);
        setHasOptionsMenu(true);
        return list;
    }

    @Override
    public void onDestroyView()
    {
        list = null;
        super.onDestroyView();
    }

    void open(int position)
    {
        ((NavigationListener) getActivity()).openDictionaryLink(this, source.getEntry(position).getKey());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        open(position);
    }

    @Override
    public void setQuery(String query)
    {
        this.query = query;
        refreshContent();
    }

    @Override
    public boolean canSearch()
    {
        return false;
    }

    @Override
    public ContentModel getModel()
    {
        return this;
    }

    @Override
    public void setCategoryEnabled(boolean enabled)
    {
        categoryEnabled = enabled;
        refreshContent();
    }

    // marks the entry the details pane shows, while it shows
    @Override
    protected void refreshContent()
    {
        if (list == null)
        {
            return;
        }
        list.clearChoices();
        list.setChoiceMode(categoryEnabled ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        for (int i = 0; i < source.getCount(); i++)
        {
            if (source.getEntry(i).getKey().equals(query))
            {
                list.setItemChecked(i, true);
            }
        }
        adapter.notifyDataSetChanged();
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
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            if (id == ViewIds.openHistoryItem)
            {
                open(position);
            }
            else
            {
                source.remove(position);
            }
            return true;
        }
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
            source.clear();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
