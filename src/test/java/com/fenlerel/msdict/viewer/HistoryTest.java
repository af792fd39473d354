package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    static final String APPLE = "dict?article&open&text=apple";
    static final String BREAD = "dict?article&open&text=bread";
    static final String CHEESE = "dict?article&open&text=cheese";

    Context context;

    @Before
    public void reset() {
        EntrySource.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    static List<String> headwords(EntrySource history) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < history.getCount(); i++)
            list.add(history.getEntry(i).getValue());
        return list;
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }

    // a context menu item for the row at position, as ListView hands it on
    static android.view.MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void openedArticlesComeNewestFirstAndSurviveARestart() {
        EntrySource history = EntrySource.getInstance(context);
        history.add("apple", APPLE);
        history.add("bread", BREAD);
        history.add("cheese", CHEESE);
        history.add("apple", APPLE);
        assertEquals(Arrays.asList("apple", "cheese", "bread"), headwords(history));

        history.remove(1);
        EntrySource.instance = null;
        EntrySource reread = EntrySource.getInstance(context);
        assertEquals(Arrays.asList("apple", "bread"), headwords(reread));
        assertEquals(BREAD, reread.getEntry(1).getKey());

        reread.clear();
        EntrySource.instance = null;
        assertEquals(0, EntrySource.getInstance(context).getCount());
    }

    @Test
    public void historyTabOpensDeletesAndClears() {
        EntrySource history = EntrySource.getInstance(context);
        history.add("bread", BREAD);
        history.add("apple", APPLE);
        HistoryFragment tab = TestHost.host(new HistoryFragment());
        ListView list = tab.list;
        assertEquals(Arrays.asList("apple", "bread"), rows(list));

        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(BREAD), ((TestHost) tab.getActivity()).links);
        // beside the details pane the article it shows is marked
        tab.setQuery(BREAD);
        tab.getModel().setCategoryEnabled(true);
        assertEquals(1, list.getCheckedItemPosition());

        // an article opened meanwhile shows at once
        history.add("cheese", CHEESE);
        assertEquals(3, list.getCount());

        BaseContentFragment.lastMenuId = tab.getId();
        assertTrue(tab.onContextItemSelected(contextItem(ViewIds.deleteHistoryItem, 0)));
        assertEquals(Arrays.asList("apple", "bread"), rows(list));
        assertEquals(2, list.getCount());

        MenuBuilder menu = new MenuBuilder(context);
        tab.onCreateOptionsMenu(menu, new MenuInflater(context));
        assertTrue(tab.onOptionsItemSelected(menu.findItem(ViewIds.clear_history)));
        assertEquals(0, list.getCount());
    }
}
