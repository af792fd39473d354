/*
 * Shows one bookmark folder as a list and edits it through the context menu and the New folder
 * option. A folder is found by a path of child indexes from the root: newInstance stores it in the
 * arguments, onCreateView walks it from the stored root, and getLink and lookupLink turn it into
 * and back out of a "//bookmarks/" url. Without arguments the fragment shows the root itself. A
 * row's url is the bookmark's own url or, for a folder, its link. Every change saves the whole
 * tree through BookmarkStore.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.msdict.index.BookmarkNode;

/**
 * The Bookmarks tab (the root folder), or a folder opened through its "//bookmarks/..." link.
 */
public class BookmarksFragment extends ListContentFragment
{
    static final String LINK = "//bookmarks/";

    BookmarkNode folder;

    public static BookmarksFragment newInstance(BookmarkNode folder)
    {
        BookmarksFragment f = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", BookmarkDialog.toPath(folder));
        f.setArguments(args);
        return f;
    }

    static String getLink(BookmarkNode folder)
    {
        StringBuilder link = new StringBuilder(LINK);
        // E.g. the path {1, 0}, the root's second child and then its first child, gives
        // "//bookmarks/1/0/".
        for (int i : BookmarkDialog.toPath(folder))
        {
            link.append(i).append('/');
        }
        return link.toString();
    }

    // the folder of a "//bookmarks/1/0/" link; any other link throws
    public static BookmarkNode lookupLink(String url)
    {
        if (!url.startsWith(LINK))
        {
            throw new IllegalArgumentException(url);
        }
        BookmarkNode node = BookmarkStore.getRoot(null);
        for (String i : url.substring(LINK.length()).split("/"))
        {
            // The empty part after the trailing slash is skipped; a part that is not a number or
            // not a child index makes parseInt or getChild throw.
            if (i.length() > 0)
            {
                node = node.getChild(Integer.parseInt(i));
            }
        }
        return node;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The folder is walked from the root each time, so a fragment recreated from its arguments
        // finds its folder again.
        folder = BookmarkStore.getRoot(getActivity());
        if (getArguments() != null)
        {
            for (int i : getArguments().getIntArray("bookmark-path"))
            {
                folder = folder.getChild(i);
            }
        }
        return createList(new BookmarksAdapter(folder));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // an opened folder names itself in the subtitle
        if (getArguments() != null)
        {
            ((DetailsListener) getActivity()).showSearchResult(folder.getName(), getLink(folder), false);
        }
    }

    @Override
    String getUrl(int position)
    {
        BookmarkNode n = folder.getChild(position);
        // A folder has no url of its own, so its row leads to its bookmarks link.
        return n.getUrl() != null ? n.getUrl() : getLink(n);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(Menus.bookmarks_context, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();
        if (isMenuTarget() && (id == ViewIds.openBookmarksItem || id == ViewIds.editBookmarksItem
                        || id == ViewIds.deleteBookmarksItem))
        {
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            if (id == ViewIds.openBookmarksItem)
            {
                open(position);
            }
            else if (id == ViewIds.editBookmarksItem)
            {
                BookmarkDialog.newInstance(folder.getChild(position)).show(getFragmentManager(), null);
            }
            else
            {
                // Removing detaches the node from its folder; saving rewrites every key and
                // notifies the observers, which refreshes this list through its adapter.
                folder.getChild(position).remove();
                BookmarkStore.save(getActivity());
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(Menus.bookmarks, menu);
    }

    // New folder goes into the folder that is open: the one in the details pane, else the one it was opened from
    // (moved to the category pane), else the tab's root. Each of them adds Menus.bookmarks, and the click reaches
    // the tab's fragment first
    boolean isOpenFolder()
    {
        Fragment open = getFragmentManager().findFragmentById(ViewIds.details_pane);
        if (!(open instanceof BookmarksFragment))
        {
            open = getFragmentManager().findFragmentById(ViewIds.category_pane);
        }
        // E.g. with a subfolder in the details pane, only that fragment returns true; the tab's
        // fragment and any in the category pane return false.
        return open == this || !(open instanceof BookmarksFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == ViewIds.new_folder && isOpenFolder())
        {
            // Returning true keeps the click from reaching the other bookmarks fragments.
            BookmarkDialog.newBookmarkInstance(folder, null).show(getFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
