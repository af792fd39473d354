package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.fenlerel.msdict.index.BookmarkNode;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    static final String APPLE = "dict?article&open&text=apple";
    static final String BREAD = "dict?article&open&text=bread";

    Context context;
    BookmarkNode root;

    @Before
    public void reset() {
        BookmarkStore.root = null;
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
        assertNull(words.findEntry(3));

        apple.setName("Apple");
        apple.moveTo(verbs);
        words.moveTo(verbs);
        assertSame(root, words.getParent());
        words.findEntry(1).remove();
        BookmarkStore.save(context);

        BookmarkStore.root = null;
        BookmarkNode reread = BookmarkStore.getRoot(context);
        assertEquals(1, reread.getChildCount());
        BookmarkNode folder = reread.getChild(0).getChild(0);
        assertEquals(Arrays.asList("Words", 1, "Verbs", null),
                Arrays.asList(reread.getChild(0).getName(), reread.getChild(0).getChildCount(), folder.getName(), folder.getUrl()));
        assertEquals(Arrays.asList("Apple", APPLE), Arrays.asList(folder.getChild(0).getName(), folder.getChild(0).getUrl()));
    }

    @Test
    public void lookupLinkFindsFoldersAndThrowsForArticles() {
        BookmarkNode verbs = root.addFolder("Words").addFolder("Verbs");
        assertEquals("//bookmarks/0/0/", BookmarksFragment.getLink(verbs));
        assertSame(verbs, BookmarksFragment.lookupLink("//bookmarks/0/0/"));
        assertSame(root, BookmarksFragment.lookupLink("//bookmarks/"));
        try {
            BookmarksFragment.lookupLink(APPLE);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bookmarksTabOpensFoldersAndArticlesAndTheDialogAddsToAFolder() {
        BookmarkNode words = root.addFolder("Words");
        root.addBookmark("apple", APPLE);
        BookmarksFragment tab = TestHost.host(new BookmarksFragment());
        ListView list = tab.list;
        assertEquals(Arrays.asList("Words", "apple"), HistoryTest.rows(list));
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("//bookmarks/0/", APPLE), ((TestHost) tab.getActivity()).links);

        BookmarksFragment folder = TestHost.host(BookmarksFragment.newInstance(BookmarksFragment.lookupLink("//bookmarks/0/")));
        TestHost host = (TestHost) folder.getActivity();
        assertEquals("Words", host.subtitle);
        assertEquals("//bookmarks/0/", host.query);

        // add bookmark from an article: name it, pick the folder, save
        BookmarkDialog dialog = BookmarkDialog.newBookmarkInstance(root, BREAD);
        dialog.show(host.getSupportFragmentManager(), null);
        host.getSupportFragmentManager().executePendingTransactions();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.nameInput.setText("bread");
        assertTrue(alert.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.folderSpinner.setSelection(1);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BREAD, words.findEntry(1).getUrl());
        assertEquals(Arrays.asList("bread"), HistoryTest.rows(folder.list));
        assertEquals(1, folder.list.getCount());

        // the context menu deletes
        BaseContentFragment.lastMenuId = folder.getId();
        assertTrue(folder.onContextItemSelected(HistoryTest.contextItem(ViewIds.deleteBookmarksItem, 0)));
        assertEquals(0, words.getChildCount());
        assertEquals(0, folder.list.getCount());
    }

    @Test
    public void editDialogRenamesAndMovesAndNewFolderNests() {
        BookmarkNode words = root.addFolder("Words");
        BookmarkNode apple = root.addBookmark("apple", APPLE);
        TestHost host = (TestHost) TestHost.host(new BookmarksFragment()).getActivity();

        BookmarkDialog dialog = BookmarkDialog.newInstance(apple);
        dialog.show(host.getSupportFragmentManager(), null);
        host.getSupportFragmentManager().executePendingTransactions();
        dialog.nameInput.setText("Apple");
        dialog.folderSpinner.setSelection(1);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(words, apple.getParent());
        assertEquals("Apple", apple.getName());

        dialog = BookmarkDialog.newBookmarkInstance(words, null);
        dialog.show(host.getSupportFragmentManager(), null);
        host.getSupportFragmentManager().executePendingTransactions();
        dialog.nameInput.setText("Verbs");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Verbs", words.getChild(1).getName());
        assertNull(words.getChild(1).getUrl());

        BookmarkStore.root = null;
        assertEquals("Verbs", BookmarkStore.getRoot(context).getChild(0).getChild(1).getName());
    }
}
