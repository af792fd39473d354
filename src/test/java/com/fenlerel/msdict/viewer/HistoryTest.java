/*
 * Tests the viewing history (EntrySource) and the History tab, and holds the helpers the other
 * activity tests share. launch restarts the program with the sample dictionary written into the
 * manager's cache and returns a launched MainActivity. tab, menu, click and contextMenu act on
 * that activity and then call LaunchScenario.settle, while rows and headwords read lists back as
 * text. The unit test works on EntrySource directly and rereads it by clearing its static
 * instance.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    static final String APPLE = "dict?article&open&text=apple";
    static final String BREAD = "dict?article&open&text=bread";
    static final String CHEESE = "dict?article&open&text=cheese";

    Context context;

    @Before
    public void reset() {
        // Clearing the singleton makes getInstance read the saved history anew for each test.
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
                // No view is passed; the row's position is given both as position and as id.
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
        // Adding apple again moves it to the front instead of keeping a second entry, so three
        // headwords remain.
        history.add("apple", APPLE);
        assertEquals(Arrays.asList("apple", "cheese", "bread"), headwords(history));

        // Index 1 is cheese in newest-first order.
        history.remove(1);
        // Dropping the instance rereads what was saved, proving the removal was stored.
        EntrySource.instance = null;
        EntrySource reread = EntrySource.getInstance(context);
        assertEquals(Arrays.asList("apple", "bread"), headwords(reread));
        assertEquals(BREAD, reread.getEntry(1).getKey());

        // clear reaches storage too: a fresh instance counts zero.
        reread.clear();
        EntrySource.instance = null;
        assertEquals(0, EntrySource.getInstance(context).getCount());
    }

    // a new start of the program from its launcher, on the sample dictionary placed on the device
    static ActivityController<MainActivity> launch() throws Exception {
        new MainActivityTest().restart();
        DictionaryManager manager = DictionaryManager.getInstance(RuntimeEnvironment.getApplication());
        // The dictionary file is written after restart and before the launch, so MainActivity
        // finds it complete on the device.
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), new File(manager.getCachePath(), manager.getDictionaries()[0].getPath()));
        return MainActivityTest.launch(true);
    }

    // the fragment of the tab tapped: 0 Word list, 1 Contents, 2 History, 3 Bookmarks, 4 Extras
    static <F extends Fragment> F tab(MainActivity activity, int index) throws Exception {
        activity.getSupportActionBar().getTabAt(index).select();
        LaunchScenario.settle(activity);
        // The cast is unchecked: callers name the fragment type they expect for that index.
        return (F) activity.tabManager.getCurrentFragment();
    }

    static void menu(MainActivity activity, int id) throws Exception {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        LaunchScenario.settle(activity);
    }

    static void click(MainActivity activity, ListView list, int position) throws Exception {
        list.performItemClick(list.getChildAt(position), position, position);
        LaunchScenario.settle(activity);
    }

    // a long press on the row, then the item of its context menu
    static void contextMenu(MainActivity activity, ListView list, int position, int id) throws Exception {
        // The long press lets the list register the row for its context menu; the chosen item then
        // goes straight to the activity, carrying the row's position as its menu info.
        list.getChildAt(position).performLongClick();
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(id, position));
        LaunchScenario.settle(activity);
    }

    @Test
    @Config(qualifiers = "large")
    public void historyTabOpensMarksDeletesAndClears() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        MainActivityTest.open(controller, "pear");
        MainActivityTest.open(controller, "apple");
        // Back takes the article away: the list shows alone
        activity.onBackPressed();
        HistoryFragment tab = tab(activity, 2);
        ListView list = tab.list;
        assertEquals(Arrays.asList("apple", "pear"), rows(list));

        // the article opens beside the list, and its row is marked
        click(activity, list, 0);
        assertEquals("apple", activity.getSupportActionBar().getSubtitle());
        // The marked row is the list's checked position.
        assertEquals(0, list.getCheckedItemPosition());
        // an article opened meanwhile shows at once
        MainActivityTest.open(controller, "plum");
        // The open tab's list updates at once, with plum at the top.
        assertEquals(Arrays.asList("plum", "apple", "pear"), rows(list));

        // Row 2 is pear, the oldest entry.
        contextMenu(activity, list, 2, ViewIds.deleteHistoryItem);
        assertEquals(Arrays.asList("plum", "apple"), rows(list));
        menu(activity, ViewIds.clear_history);
        assertEquals(0, list.getCount());
    }
}
