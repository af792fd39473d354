package com.fenlerel.msdict.viewer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A tab that lists links (history, bookmarks): a click opens the link, and while the details pane
 * shows one of them its row is marked.
 */
abstract class ListContentFragment extends BaseContentFragment implements ContentModel, AdapterView.OnItemClickListener
{
    BaseAdapter adapter;
    ListView list;
    String query;
    boolean categoryEnabled;

    /** the link of the row at position */
    abstract String getUrl(int position);

    View createList(BaseAdapter adapter)
    {
        this.adapter = adapter;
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
        ((NavigationListener) getActivity()).openDictionaryLink(this, getUrl(position));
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

    // marks the row the details pane shows, while it shows
    @Override
    protected void refreshContent()
    {
        if (list == null)
        {
            return;
        }
        list.clearChoices();
        list.setChoiceMode(categoryEnabled ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (getUrl(i).equals(query))
            {
                list.setItemChecked(i, true);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
