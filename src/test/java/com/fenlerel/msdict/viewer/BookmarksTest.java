/*
 * Tests the bookmark tree and the Bookmarks tab under Robolectric. The two unit tests work
 * directly on the BookmarkNode tree from BookmarkStore.getRoot. They save the tree, then clear the
 * static root so that a second getRoot reads back what was saved. The UI tests drive MainActivity
 * through HistoryTest's helpers and the static helpers here, which ExtrasTest also reuses: save
 * fills in the bookmark dialog in front, newFolder opens that dialog from the menu, openFolder
 * reads the details-pane list and back presses Back. Each helper ends with LaunchScenario.settle,
 * so the next assertion sees a settled screen.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.msdict.index.BookmarkNode;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    static final String APPLE = "dict?article&open&text=apple";
    static final String BREAD = "dict?article&open&text=bread";

    Context context;
    BookmarkNode root;

    /**
     * Clearing both static singletons makes getRoot build a fresh tree, instead of reusing one
     * left by an earlier test in the same process.
     */
    @Before
    public void reset() {
        BookmarkStore.root = null;
        EntrySource.instance = null;
        context = RuntimeEnvironment.getApplication();
        root = BookmarkStore.getRoot(context);
    }

    @Test
    public void bookmarksNestRenameMoveDeleteAndSurviveARestart() {
        BookmarkNode words = root.addFolder("Words");
        BookmarkNode verbs = words.addFolder("Verbs");
        BookmarkNode apple = words.addBookmark("apple", APPLE);
        words.addBookmark("bread", BREAD);

        // flashcards count and find the bookmarks of a folder from 1, its folders aside
        assertEquals(2, words.getCount());
        assertSame(apple, words.findEntry(1));
        assertEquals("bread", words.findEntry(2).getContent());
        assertEquals(BREAD, words.findEntry(2).getTitle());
        // Index 3 is past the two bookmarks of Words, so findEntry answers null rather than
        // throwing.
        assertNull(words.findEntry(3));

        apple.setName("Apple");
        apple.moveTo(verbs);
        // Words is an ancestor of Verbs, so this move leaves Words under the root, as the next
        // line checks.
        words.moveTo(verbs);
        assertSame(root, words.getParent());
        // Apple now sits in Verbs, so bread is the only bookmark directly in Words; findEntry(1)
        // is bread, and removing it leaves Words holding just the Verbs folder.
        words.findEntry(1).remove();
        BookmarkStore.save(context);

        // Dropping the cached root forces getRoot to read what save wrote, so the checks below
        // test what was stored rather than the tree in memory.
        BookmarkStore.root = null;
        BookmarkNode reread = BookmarkStore.getRoot(context);
        assertEquals(1, reread.getChildCount());
        BookmarkNode folder = reread.getChild(0).getChild(0);
        // A folder has a null URL. The expected values trace the moves: the root holds Words,
        // Words holds only Verbs, and Verbs holds the renamed Apple with the apple URL.
        assertEquals(Arrays.asList("Words", 1, "Verbs", null),
                Arrays.asList(reread.getChild(0).getName(), reread.getChild(0).getChildCount(), folder.getName(), folder.getUrl()));
        assertEquals(Arrays.asList("Apple", APPLE), Arrays.asList(folder.getChild(0).getName(), folder.getChild(0).getUrl()));
    }

    @Test
    public void lookupLinkFindsFoldersAndThrowsForArticles() {
        BookmarkNode verbs = root.addFolder("Words").addFolder("Verbs");
        // The link spells out the index path from the root: Words is child 0 of the root and Verbs
        // is child 0 of Words, hence "/0/0/". lookupLink walks the same path back, and the bare
        // prefix gives the root itself.
        assertEquals("//bookmarks/0/0/", BookmarksFragment.getLink(verbs));
        assertSame(verbs, BookmarksFragment.lookupLink("//bookmarks/0/0/"));
        assertSame(root, BookmarksFragment.lookupLink("//bookmarks/"));
        try {
            // An article URL is not a bookmarks link, so lookupLink throws
            // IllegalArgumentException; reaching fail() means it did not throw.
            BookmarksFragment.lookupLink(APPLE);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    // the bookmark dialog in front: the name typed, the folder chosen (from 0, the root; -1: no choice), saved
    static void save(MainActivity activity, String name, int folder) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Save waits for a name, or for a change of it
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(ViewIds.name)).setText(name);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // A negative folder leaves the spinner as it is, which is how newFolder calls this.
        if (folder >= 0)
            ((Spinner) dialog.findViewById(ViewIds.folder)).setSelection(folder);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the work posted by the click finish before the caller checks the lists.
        LaunchScenario.settle(activity);
    }

    static void newFolder(MainActivity activity, String name) throws Exception {
        HistoryTest.menu(activity, ViewIds.new_folder);
        save(activity, name, -1);
    }

    // the list of the folder open in the details pane
    static ListView openFolder(MainActivity activity) {
        // Reads the list field of the BookmarksFragment in the details pane, so it must be called
        // while a folder is open there.
        return ((BookmarksFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.details_pane)).list;
    }

    static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        LaunchScenario.settle(activity);
    }

    @Test
    public void bookmarksTabAddsOpensEditsAndDeletes() throws Exception {
        ActivityController<MainActivity> controller = HistoryTest.launch();
        MainActivity activity = controller.get();
        // Tab 3 is Bookmarks; this list keeps the root folder's rows for the whole test.
        ListView list = ((BookmarksFragment) HistoryTest.tab(activity, 3)).list;
        newFolder(activity, "Words");
        // the article's Add bookmark, into the folder
        MainActivityTest.open(controller, "apple");
        HistoryTest.menu(activity, ViewIds.add_bookmark);
        // Folder 1 in the spinner is Words, since position 0 is the root.
        save(activity, "apple", 1);
        back(activity);
        assertEquals(Arrays.asList("Words"), HistoryTest.rows(list));

        // a folder opens as a list named in the subtitle; a bookmark opens its article
        HistoryTest.click(activity, list, 0);
        assertEquals("Words", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("apple"), HistoryTest.rows(openFolder(activity)));
        HistoryTest.click(activity, openFolder(activity), 0);
        assertEquals("apple", activity.getSupportActionBar().getSubtitle());
        back(activity);

        // the context menu edits (renamed, moved to the root) and deletes
        HistoryTest.contextMenu(activity, openFolder(activity), 0, ViewIds.editBookmarksItem);
        save(activity, "Apple", 0);
        // Moving the bookmark to the root empties Words, so the open folder lists nothing.
        assertEquals(0, openFolder(activity).getCount());
        back(activity);
        // The moved bookmark is listed after Words in the root folder.
        assertEquals(Arrays.asList("Words", "Apple"), HistoryTest.rows(list));
        // Deleting row 0 removes the Words folder.
        HistoryTest.contextMenu(activity, list, 0, ViewIds.deleteBookmarksItem);
        assertEquals(Arrays.asList("Apple"), HistoryTest.rows(list));
    }

    @Test
    public void newFolderGoesIntoTheFolderThatIsOpen() throws Exception {
        MainActivity activity = HistoryTest.launch().get();
        ListView list = ((BookmarksFragment) HistoryTest.tab(activity, 3)).list;
        newFolder(activity, "Kitchen");
        HistoryTest.click(activity, list, 0);
        newFolder(activity, "Pans");
        assertEquals(Arrays.asList("Pans"), HistoryTest.rows(openFolder(activity)));
        // and one more level down, where the folder it came from waits in the category pane
        HistoryTest.click(activity, openFolder(activity), 0);
        // The new folder goes into Pans, the folder now open, not into Kitchen or the root.
        newFolder(activity, "Lids");
        assertEquals(Arrays.asList("Lids"), HistoryTest.rows(openFolder(activity)));
        assertEquals(Arrays.asList("Kitchen"), HistoryTest.rows(list));
    }
}
