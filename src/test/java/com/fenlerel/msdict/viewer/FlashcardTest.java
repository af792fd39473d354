/*
 * Runs FlashcardActivity on the sample dictionary written by HistoryTest.launch. Each test fills
 * bookmarks or history, launches MainActivity, taps the Extras item of the test's title and keeps
 * the intent that tap started. start builds the flashcard activity from that intent and gives it a
 * MenuBuilder to drive its options. select, flip and endTest idle the main looper after acting, so
 * the card, the animation state and the score dialog are settled when read. A score is checked as
 * the four texts of the end dialog.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.fenlerel.msdict.index.BookmarkNode;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.TestCatalog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Flashcard tests started from the Extras tab on the sample dictionary placed on the device. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardTest {
    Context context;
    DictionaryManager manager;
    /**
     * path is the first dictionary's file name, used both to build card URLs and to check which
     * dictionary is open.
     */
    String path;
    Intent intent;
    FlashcardActivity activity;
    MenuBuilder menu;

    @Before
    public void setUp() throws Exception {
        EntrySource.instance = null;
        BookmarkStore.root = null;
        context = RuntimeEnvironment.getApplication();
        path = DictionaryManager.getInstance(context).getDictionaries()[0].getPath();
    }

    @After
    public void tearDown() {
        // manager is set in each test by startFromExtras or by TestCatalog.reset, so it is not
        // null here.
        manager.closeDictionary();
    }

    String url(String word) {
        QueryBuilder qb = new QueryBuilder();
        qb.setKind((byte) 0);
        qb.setAction((byte) 1);
        qb.setText(word);
        // The dictionary path, a question mark and the builder's text make an article URL of the
        // same shape as the bookmark and history URLs stored in the tests.
        return path + "?" + qb;
    }

    // the Extras tab of the program started lists the titles of its items; the test titled so is started as the tab starts it
    List<String> startFromExtras(String test) throws Exception {
        MainActivity main = HistoryTest.launch().get();
        manager = DictionaryManager.getInstance(context);
        List<String> titles = ExtrasTest.titles(main);
        ((ExtrasFragment) main.tabManager.getCurrentFragment()).container.getChildAt(titles.indexOf(test)).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        // The started intent carries the test's title in the TITLE extra.
        assertEquals(test, intent.getStringExtra("TITLE"));
        return titles;
    }

    void start() {
        activity = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
        // Idling lets the work the activity posted while starting finish before its menu is built.
        shadowOf(Looper.getMainLooper()).idle();
        // No options menu is shown here, so onCreateOptionsMenu fills this MenuBuilder, which
        // select and enabled then use.
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
    }

    void select(int id) {
        // onOptionsItemSelected must return true, showing the activity handled the item.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean enabled(int id) {
        // Enabled states are set in onPrepareOptionsMenu, so it runs before each check.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isEnabled();
    }

    String question() {
        // A question shows only while the article and the Yes button are hidden.
        assertEquals(View.GONE, activity.articleView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.yes_radio_btn).getVisibility());
        return activity.questionView.getText().toString();
    }

    // a tap on Flip turns the card over to the article
    String flip() {
        // the looper runs both halves of the turn: the second half ends it
        select(ViewIds.menu_flip_card);
        assertFalse(activity.animating);
        assertEquals(View.GONE, activity.questionView.getVisibility());
        assertEquals(View.VISIBLE, activity.articleView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.is_answer_correct_lbl).getVisibility());
        return activity.articleView.getText();
    }

    // End test: the score (correct, incorrect, skipped, percent); OK ends the test
    List<String> endTest() {
        select(ViewIds.menu_end_test);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> score = new ArrayList<String>();
        for (int id : new int[] { ViewIds.answers_correct_lbl, ViewIds.answers_incorrect_lbl,
                ViewIds.answers_skipped_lbl, ViewIds.answers_percent_lbl })
            score.add(((TextView) dialog.findViewById(id)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK closes the dialog and finishes the activity.
        assertTrue(activity.isFinishing());
        return score;
    }

    @Test
    public void folderTestShowsItsWordsOneByOneAndScoresYesNoAndSkipped() throws Exception {
        BookmarkNode root = BookmarkStore.getRoot(context);
        // Empty holds no bookmark and is left out of the Extras list. Citrus inside Fruit is not a
        // card, so Fruit's cards are apple, pear and plum.
        root.addFolder("Empty");
        BookmarkNode fruit = root.addFolder("Fruit");
        fruit.addBookmark("apple", url("apple"));
        fruit.addFolder("Citrus");
        fruit.addBookmark("pear", url("pear"));
        fruit.addBookmark("plum", url("plum"));
        EntrySource.getInstance(context).add("fig", url("fig"));

        assertEquals(Arrays.asList("User guide", "More dictionaries", "Fruit", "History", "Random words"),
                startFromExtras("Fruit"));
        start();
        assertEquals("Fruit", activity.getTitle().toString());
        assertEquals("apple", question());
        // The first card has no previous card, just as the last card has no next one further on.
        assertFalse(enabled(ViewIds.menu_previous_card));
        assertTrue(enabled(ViewIds.menu_next_card));
        assertTrue(flip().contains("A round fruit with red or green skin."));
        activity.findViewById(ViewIds.yes_radio_btn).performClick();

        select(ViewIds.menu_next_card);
        assertEquals("pear", question());
        assertTrue(flip().contains("A sweet fruit, narrow at the top."));
        activity.findViewById(ViewIds.no_radio_btn).performClick();

        select(ViewIds.menu_next_card);
        assertEquals("plum", question());
        assertFalse(enabled(ViewIds.menu_next_card));
        // back to the card answered No: it shows its article and the answer
        select(ViewIds.menu_previous_card);
        assertEquals(View.VISIBLE, activity.articleView.getVisibility());
        assertEquals(ViewIds.no_radio_btn, ((RadioGroup) activity.findViewById(ViewIds.yes_no_group)).getCheckedRadioButtonId());

        // Three cards: apple answered Yes, pear No, plum never answered. That gives 1 correct, 1
        // incorrect and 1 skipped, and 1 of 3 truncates to 33%.
        assertEquals(Arrays.asList("Correct: 1", "Incorrect: 1", "Skipped: 1", "Score: 33%"), endTest());
    }

    @Test
    public void historyTestRunsOnTheViewedArticlesNewestFirst() throws Exception {
        EntrySource history = EntrySource.getInstance(context);
        history.add("apple", url("apple"));
        history.add("plum", url("plum"));

        assertEquals(Arrays.asList("User guide", "More dictionaries", "History", "Random words"),
                startFromExtras("History"));
        start();
        // The newest viewed article, plum, was added last and comes first.
        assertEquals("plum", question());
        assertTrue(flip().contains("A soft round fruit with a stone."));
        activity.findViewById(ViewIds.yes_radio_btn).performClick();
        // Flip again turns it back to the word
        select(ViewIds.menu_flip_card);
        assertEquals("plum", question());
        select(ViewIds.menu_next_card);
        assertEquals("apple", question());

        // Two cards, plum correct and apple unanswered: 1 of 2 is 50%.
        assertEquals(Arrays.asList("Correct: 1", "Incorrect: 0", "Skipped: 1", "Score: 50%"), endTest());
    }

    @Test
    public void withNoBookmarksNorHistoryOnlyRandomWordsAreOffered() throws Exception {
        assertEquals(Arrays.asList("User guide", "More dictionaries", "Random words"), startFromExtras("Random words"));
        // started again by the system in a new process, where the dictionary is not open yet
        manager = TestCatalog.reset(context);
        assertNull(manager.getCurrentDictionaryName());
        start();
        // the cards were drawn once the dictionary was open; the headword comes with the article
        assertEquals(path, manager.getCurrentDictionaryName());
        // A random-words test draws 20 cards.
        assertEquals(20, activity.entry.getCursor().size());
        String word = question();
        assertTrue(word, Arrays.asList("almond", "apple", "Banana", "cherry", "cr\u00eape", "date", "\u00e9clair",
                "fig", "lemon", "mandarin", "Mandarin", "orange", "pear", "plum").contains(word));
        assertTrue(flip().contains("noun"));
        activity.findViewById(ViewIds.no_radio_btn).performClick();

        // One card answered No out of 20 leaves 19 skipped and a score of 0 of 20, that is 0%.
        assertEquals(Arrays.asList("Correct: 0", "Incorrect: 1", "Skipped: 19", "Score: 0%"), endTest());
    }
}
