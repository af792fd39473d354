/*
 * Abstract base for content panes that delays refreshes through the root view's message queue and
 * records which pane last opened a context menu. Subclasses supply the query, search capability,
 * model and the refresh itself. Resume schedules a refresh and pause cancels any pending one.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseContentFragment extends SherlockFragment
{
    public abstract void setQuery(String query);

    public abstract boolean canSearch();

    public abstract ContentModel getModel();

    protected abstract void refreshContent();

    RefreshRunnable refresher;
    /**
     * Static, so every pane shares it; it holds the id of the pane that built the latest context
     * menu, which isMenuTarget compares against.
     */
    static int lastMenuId = 0;

    public BaseContentFragment()
    {
        refresher = new RefreshRunnable(this);
    }

    /**
     * Removing before posting collapses bursts: three calls 100 ms apart give one run 200 ms after
     * the last. With no view yet, nothing is scheduled.
     */
    void scheduleRefresh()
    {
        if (getView() != null)
        {
            getView().removeCallbacks(refresher);
            getView().postDelayed(refresher, 200);
        }
    }

    boolean isMenuTarget()
    {
        return lastMenuId == getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        lastMenuId = getId();
    }

    @Override
    public void onPause()
    {
        getView().removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        scheduleRefresh();
    }
}
