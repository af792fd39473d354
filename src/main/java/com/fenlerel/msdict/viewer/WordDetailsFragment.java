/*
 * Keeps all its state in its arguments: "query" is the url shown and "back" is the stack of urls
 * visited before it. setQuery pushes, goBack pops, and loadArticle queues an ArticleLoadTask only
 * once a view exists and a query is set; showArticle and showNotFound take the outcome. The
 * activity must implement DetailsListener and NavigationListener, because both are reached by
 * casts.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.layout.Node;
import com.fenlerel.msdict.query.Query;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SuggestionListener;

import java.util.ArrayList;

/**
 * The details pane: the article of a dictionary url. Its arguments hold the url shown
 * ("query") and the urls followed to it ("back"), so that a copy of the fragment shows the same.
 */
public class WordDetailsFragment extends SherlockFragment implements SuggestionListener
{
    ArticleView articleView;
    ArticleLoadTask task;

    public WordDetailsFragment()
    {
        // An empty bundle from the start means getArguments is never null in the methods below.
        setArguments(new Bundle());
    }

    String getQuery()
    {
        return getArguments().getString("query");
    }

    ArrayList<String> getBackList()
    {
        ArrayList<String> back = getArguments().getStringArrayList("back");
        // Callers change a copy and put it back, never the returned list.
        return back != null ? back : new ArrayList<String>();
    }

    public void setQuery(String url)
    {
        String current = getQuery();
        // The first url (current null) and a repeat of the current one push nothing. Showing A,
        // setQuery(B) gives back [A] and query B; setQuery(B) again only reloads.
        if (current != null && !current.equals(url))
        {
            ArrayList<String> back = new ArrayList<String>(getBackList());
            back.add(current);
            getArguments().putStringArrayList("back", back);
        }
        getArguments().putString("query", url);
        loadArticle();
    }

    public boolean canGoBack()
    {
        return !getBackList().isEmpty();
    }

    public void goBack()
    {
        // popBack takes the last element, so on an empty list it throws; call goBack only when
        // canGoBack is true.
        popBack();
        loadArticle();
    }

    void popBack()
    {
        ArrayList<String> back = new ArrayList<String>(getBackList());
        // With back [A, B] and query C this leaves query B and back [A].
        getArguments().putString("query", back.remove(back.size() - 1));
        getArguments().putStringArrayList("back", back);
    }

    void loadArticle()
    {
        // Before onCreateView there is no view, so onCreateView calls this again to load a query
        // set earlier.
        if (articleView != null && getQuery() != null)
        {
            task = new ArticleLoadTask(this, getQuery());
            DictionaryManager.getInstance(getActivity()).enqueue(task);
        }
    }

    void showArticle(String headword, Node node, String url)
    {
        // The url the dictionary answered with replaces the requested one, so a later bookmark or
        // back push uses it.
        getArguments().putString("query", url);
        articleView.setDocument(node);
        ((DetailsListener) getActivity()).showSearchResult(headword, url, true);
        EntrySource.getInstance(getActivity()).add(headword, url);
    }

    // a word not found: the pane keeps the article it showed, and the back list is as it was before;
    // a pane with no article before it closes as Back closes it
    void showNotFound(String text)
    {
        // The previous url becomes the query again without a reload, since the view still shows
        // its article.
        if (canGoBack())
            popBack();
        else
            getFragmentManager().popBackStack();
        Toast.makeText(getActivity(), getString(StringIds.word_not_found, "\"" + text + "\""), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        articleView = new ArticleView(getActivity(), null);
        articleView.setZoomEnabled(true);
        ImageLoader imageLoader = new ImageLoader(getActivity(),
                getActivity().getWindowManager().getDefaultDisplay());
        imageLoader.view = articleView;
        articleView.setImageLoader(imageLoader);
        articleView.setImageDrawer(imageLoader);
        articleView.setOnLinkListener(this);
        loadArticle();
        return articleView;
    }

    @Override
    public void onDestroyView()
    {
        articleView = null;
        task = null;
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Read at every resume, so a changed text size applies on return, with "normal" when
        // unset.
        articleView.setTextSize(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TextSize", "normal"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(Menus.article, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String text;
        switch (item.getItemId())
        {
        case ViewIds.add_bookmark:
            BookmarkDialog.newBookmarkInstance(BookmarkStore.getRoot(getActivity()), getQuery())
                    .show(getFragmentManager(), null);
            return true;
        case ViewIds.copy:
            text = articleView.getSelectedText();
            break;
        case ViewIds.copy_all:
            text = articleView.getText();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        // Nothing selected gives null: nothing is copied, but the item still counts as handled.
        if (text != null)
            ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        return true;
    }

    // a tapped link opens its article; a sound link plays in the dictionary's audio player
    @Override
    public void onQuerySubmitted(String url)
    {
        // An audio link leaves the shown url and the back list unchanged.
        if (Query.isAudio(url))
            DictionaryManager.getInstance(getActivity()).enqueue(new DictionaryTask(url));
        else
            ((NavigationListener) getActivity()).openDictionaryLink(this, url);
    }

    // a tapped word opens its own article
    @Override
    public void onItemSelected(String word, String language)
    {
        QueryBuilder qb = new QueryBuilder();
        qb.setKind((byte) 0);
        qb.setAction((byte) 1);
        qb.setText(word);
        ((NavigationListener) getActivity()).openDictionaryLink(this, "?" + qb.toString());
    }
}
