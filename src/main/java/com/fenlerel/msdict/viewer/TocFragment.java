/*
 * A content tab that shows a contents document whose links open articles. refreshContent queues a
 * TocLoadTask for getUrl, and the dictionary's answer arrives through showContents; a tapped link
 * goes to the activity, which must implement NavigationListener. With no url argument the address
 * is built from the selected dictionary at each refresh, so the tab follows a change of
 * dictionary.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SuggestionListener;

/**
 * The table of contents: the document the dictionary answers to a contents query, its items
 * links to their articles. As a tab it shows the contents of the selected dictionary.
 */
public class TocFragment extends BaseContentFragment implements SuggestionListener
{
    ArticleView articleView;

    /**
     * Builds a copy of the fragment fixed to one url instead of the selected dictionary.
     */
    static TocFragment newInstance(String url)
    {
        TocFragment fragment = new TocFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    String getUrl()
    {
        if (getArguments() != null && getArguments().getString("url") != null)
            return getArguments().getString("url");
        return MSDictApp.getSelectedDictionary(getActivity()) + "?special&locate";
    }

    void showContents(Node node)
    {
        // A load can finish after onDestroyView has cleared the view, and then its result is
        // dropped.
        if (articleView != null)
            articleView.setDocument(node);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        articleView = new ArticleView(getActivity(), null);
        articleView.setDefinitionsEnabled(false);
        articleView.setOnLinkListener(this);
        return articleView;
    }

    @Override
    public void onDestroyView()
    {
        articleView = null;
        super.onDestroyView();
    }

    @Override
    protected void refreshContent()
    {
        DictionaryManager.getInstance(getActivity()).enqueue(new TocLoadTask(this, getUrl()));
    }

    @Override
    public void setQuery(String query)
    {
    }

    @Override
    public boolean canSearch()
    {
        return false;
    }

    @Override
    public ContentModel getModel()
    {
        // With no model, TabManager.onPageSelected leaves this tab alone, and the tab offers no
        // search.
        return null;
    }

    @Override
    public void onQuerySubmitted(String url)
    {
        ((NavigationListener) getActivity()).openDictionaryLink(this, url);
    }

    @Override
    public void onItemSelected(String query, String language)
    {
    }
}
