/*
 * Drives MainActivity's word list fragment under Robolectric. Each test writes one or two
 * dictionaries into the manager's cache path, opens the activity on its Word list tab, and then
 * acts through the UI: it types into the action bar's search field, clicks scope segments or list
 * rows, or picks spinner items. Helpers read back state. words() walks the whole adapter, rows()
 * reads only the row views that are laid out, and emptyShown() checks the empty view. Each input
 * helper idles the main looper, so posted filtering and scrolling finish before the next
 * assertion. Tests that write files do so before open().
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.TestCatalog;
import com.fenlerel.msdict.viewer.views.SegmentedControl;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The word list and the search field on the sample dictionary, made by the stand-in writer into a file on the device. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * The headwords in the order the list shows them. Case and accents do not move a word away
     * from its base letters: "Banana" sits between "apple" and "cherry", and the accented words
     * sit among the c and e words.
     */
    static final List<String> SAMPLE = Arrays.asList("almond", "apple", "Banana", "cherry", "cr\u00eape", "date",
            "\u00e9clair", "fig", "lemon", "Mandarin", "mandarin", "orange", "pear", "plum");

    /**
     * Holds the source texts that install() writes. JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The application's single DictionaryManager. tearDown closes its dictionary so that the next
     * test does not start with one open.
     */
    DictionaryManager manager;
    DictionaryInfo sample;
    MainActivity activity;
    /**
     * The current tab's fragment, set by open(). Helpers that find views through
     * fragment.getView() need open() to have run first.
     */
    SearchFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Resets the activity's state through MainActivityTest before the catalogue is read.
        new MainActivityTest().restart();
        manager = DictionaryManager.getInstance(RuntimeEnvironment.getApplication());
        // The catalogue's first dictionary, which install() places on the device.
        sample = manager.getDictionaries()[0];
    }

    @After
    public void tearDown() {
        manager.closeDictionary();
    }

    // The sample source, without its word list (which the list shows as categories) unless asked for
    static String sampleSource(boolean words) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/sample/sample.txt")), "UTF-8");
        // The lazy match runs from a [words] line to the newline just before the next line that
        // starts with "[", so the following section stays intact. If [words] were the last
        // section, nothing would match and the text would come back unchanged.
        return words ? text : text.replaceAll("(?s)\\[words\\].*?\n(?=\\[)", "");
    }

    // Writes a dictionary where the catalogue finds a complete local file
    void install(DictionaryInfo info, String source) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), source.getBytes("UTF-8"));
        // The source text is converted into a dictionary file at the path the catalogue computes
        // for this entry, so the manager finds it locally rather than on the server.
        DictionaryWriter.write(file, new File(manager.getCachePath(), info.getPath()));
    }

    // the sample (with its word list or not) and a Vegetables dictionary without one, both in the catalogue
    DictionaryInfo installSampleAndVegetables(boolean words) throws Exception {
        // Its language "de" is what the keyboard test expects after switching to it.
        DictionaryInfo vegetables = new DictionaryInfo("Vegetables", "de", -1, -1,
                "http://127.0.0.1:8765/cgi-bin/pdb?file=vegetables.pdb", null, null);
        install(sample, sampleSource(words));
        install(vegetables, "title: Vegetables\n[entry leek]\n<p>A long onion.</p>\n"
                + "[entry kale]\n<p>A cabbage.</p>\n[entry onion]\n<p>A bulb.</p>\n");
        // The catalogue becomes exactly these two entries, with the sample first, so that index 0
        // still names the sample.
        TestCatalog.setDictionaries(manager, sample, vegetables);
        return vegetables;
    }

    void idle() {
        // idleFor also moves Robolectric's clock forward by 300 ms, which lets delayed callbacks
        // run as well as queued ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    // MainActivity from its launcher, on its Word list tab
    void open() throws Exception {
        activity = MainActivityTest.launch(true).get();
        // The cast assumes the launch lands on the Word list tab.
        fragment = (SearchFragment) activity.tabManager.getCurrentFragment();
    }

    // typed into the action bar's search field
    void type(String text) {
        // The search item is expanded first. setQuery with false changes the text without
        // submitting it.
        activity.searchMenuItem.expandActionView();
        activity.searchView.setQuery(text, false);
        idle();
    }

    TextView field() {
        return (TextView) activity.searchView.findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
    }

    // the language of the search field's keyboard
    String language() {
        // Only the first IME hint locale is compared.
        return field().getImeHintLocales().get(0).getLanguage();
    }

    void filter(int segment) {
        ((SegmentedControl) fragment.getView().findViewById(R.id.scope_segments)).getChildAt(segment).performClick();
        idle();
    }

    ListView list() {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    List<String> words() {
        List<String> words = new ArrayList<>();
        // Reads every adapter item, including those scrolled out of view. The online test relies
        // on this to count filter results.
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            words.add((String) list().getAdapter().getItem(i));
        return words;
    }

    // the words the list's rows show
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only the laid-out children are read, so a row whose record has not arrived yet shows "".
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.text)).getText().toString());
        return rows;
    }

    // runs the main looper while the records come from the server, until done or 20 seconds have passed
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs until done or 20 seconds of wall time have passed. Each round advances the looper
        // clock by 100 ms and sleeps 10 ms of real time so the network threads can progress.
        // Timing out does not throw; the assertion that follows fails instead.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    boolean emptyShown() {
        return fragment.getView().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE;
    }

    @Test
    public void typingAPrefixShowsTheListAtTheFirstMatchingHeadword() throws Exception {
        install(sample, sampleSource(false));
        open();
        // Opening shows all 14 words in the normal mode.
        assertEquals(SAMPLE, words());
        // the keyboard follows the dictionary's lang
        assertEquals("en", language());

        type("ch");
        assertEquals("cherry", list().getItemAtPosition(list().getFirstVisiblePosition()));
        type("cre");
        assertEquals("cr\u00eape", list().getItemAtPosition(list().getFirstVisiblePosition()));
        // near the end the list is filled up from below: the word is in view
        type("pa");
        assertTrue(list().getFirstVisiblePosition() < SAMPLE.indexOf("pear"));
        assertTrue(list().getLastVisiblePosition() >= SAMPLE.indexOf("pear"));
        // Moving to a prefix scrolls the list without filtering it.
        assertEquals(SAMPLE, words());
        assertTrue(!emptyShown());
    }

    @Test
    public void eachFilterModeKeepsTheWordsItsMatcherAccepts() throws Exception {
        install(sample, sampleSource(false));
        open();
        type("lemmon");
        // Fuzzy matching finds "lemon" for the misspelt "lemmon", and keyword mode then finds
        // nothing for it.
        filter(1); // fuzzy
        assertEquals(Arrays.asList("lemon"), words());
        filter(2); // keyword
        assertEquals(Arrays.asList(), words());
        type("mandarin");
        // Keyword matching keeps both cases of "mandarin".
        assertEquals(Arrays.asList("Mandarin", "mandarin"), words());
        filter(3); // wildcard
        // "*an?" needs exactly one character after the last "an", so "Banana" matches. "Mandarin"
        // fails because "darin" follows its "an".
        type("*an?");
        assertEquals(Arrays.asList("Banana"), words());
        // "?l*" needs "l" as the second letter: "almond" and "plum".
        type("?l*");
        assertEquals(Arrays.asList("almond", "plum"), words());
        assertTrue(!emptyShown());

        // No headword starts with x, so the empty view appears. Returning to segment 0 brings back
        // the full list and hides it.
        type("x*");
        assertEquals(Arrays.asList(), words());
        assertTrue(emptyShown());
        // back to the whole list
        filter(0);
        assertEquals(SAMPLE, words());
        assertTrue(!emptyShown());
    }

    @Test
    public void aClickOpensThatWordsArticle() throws Exception {
        install(sample, sampleSource(false));
        open();
        type("?e*");
        filter(3);
        assertEquals(Arrays.asList("lemon", "pear"), words());
        // Row 1 of the filtered list ["lemon", "pear"] is clicked. The article opens in the
        // details pane, with the word as the action bar subtitle.
        list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
        LaunchScenario.settle(activity);
        assertEquals("pear", activity.getSupportActionBar().getSubtitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof WordDetailsFragment);
    }

    @Test
    public void choosingACategoryNarrowsTheList() throws Exception {
        install(sample, sampleSource(true));
        open();
        Spinner categories = (Spinner) fragment.getView().findViewById(R.id.category);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // The spinner holds 5 entries, read from the sample's [words] section, and entry 2 is
        // "cherry". Selecting it narrows the list to that word, and entry 0 restores the whole
        // list.
        assertEquals(5, categories.getAdapter().getCount());
        assertEquals("cherry", categories.getAdapter().getItem(2));
        assertEquals(SAMPLE, words());

        categories.setSelection(2);
        idle();
        assertEquals(Arrays.asList("cherry"), words());
        categories.setSelection(0);
        idle();
        assertEquals(SAMPLE, words());
    }

    @Test
    public void choosingADictionaryChangesTheListAndIsRemembered() throws Exception {
        DictionaryInfo vegetables = installSampleAndVegetables(false);
        open();
        assertEquals(SAMPLE, words());

        // The query is cleared before switching, so the Vegetables list is compared without a
        // prefix.
        type("");
        filter(1);
        assertEquals(Arrays.asList("kale", "leek", "onion"), words());
        assertEquals("de", language());
        // The choice is stored under "LastOpenDict" and is also reported by
        // MSDictApp.getSelectedDictionary.
        assertEquals(vegetables.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("LastOpenDict", null));
        assertEquals(vegetables.getPath(), MSDictApp.getSelectedDictionary(activity));
    }

    @Test
    public void aDictionaryWithoutCategoriesFollowsItsFilterEachTimeItIsChosen() throws Exception {
        installSampleAndVegetables(true);
        open();
        Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.scope_spinner);
        type("le");
        filter(1);
        // Going back to the sample, which has categories, keeps "le" and filters the list to
        // "lemon".
        filter(0); // the sample's keyword search
        assertEquals(Arrays.asList("lemon"), words());
        // Normal again: the whole list
        filter(1);
        // Vegetables shows its spinner at position 0 and lists all three words, even though "le"
        // is typed.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(Arrays.asList("kale", "leek", "onion"), words());
        type("wr");
        // A prefix that matches nothing still leaves the empty view hidden in this mode.
        assertTrue(!emptyShown());

        // the spinner's Fuzzy holds when the dictionary is chosen again
        spinner.setSelection(1);
        type("lek");
        filter(0);
        filter(1);
        assertEquals(Arrays.asList("leek"), words());
    }

    @Test
    public void aDictionaryReadOnlineFillsInTheWordsWhoseRecordsArriveLater() throws Exception {
        // 400 made-up headwords (baban ... bemut) over many index records, served as res/xml/dictionary.xml says
        List<String> headwords = new ArrayList<>();
        StringBuilder source = new StringBuilder("title: Online\n");
        // 2 × 10 × 5 × 4 = 400 headwords, generated in sorted order, so their index in the list is
        // their index here.
        for (char second : "ae".toCharArray())
            for (char third : "bcdfghjklm".toCharArray())
                for (char fourth : "aeiou".toCharArray())
                    for (char fifth : "nprt".toCharArray()) {
                        String word = "b" + second + third + fourth + fifth;
                        headwords.add(word);
                        source.append("[entry " + word + "]\n<p>The word " + word + ".</p>\n");
                    }
        File file = new File(folder.getRoot(), "sample.txt");
        Files.write(file.toPath(), source.toString().getBytes("UTF-8"));
        // Serves the generated source on port 8765, where the catalogue's online entry points.
        // Nothing is installed, so the records come from the server.
        DictionaryServer server = DictionaryServer.start(8765, file);
        try {
            open();
            // the rows far down show their words once their records are in
            LaunchScenario.settle(activity);
            // Rows from 390 onward fall in records not read yet. await() runs until none of the
            // laid-out rows is blank.
            list().setSelection(390);
            idle();
            await(() -> !rows().contains(""));
            assertEquals(headwords.subList(390, 390 + rows().size()), rows());

            // a filtered list takes in the words whose records came after it first ran
            List<String> endInUt = new ArrayList<>();
            // Words whose fourth letter is u and fifth is t: 2 × 10 = 20.
            for (String word : headwords)
                if (word.endsWith("ut"))
                    endInUt.add(word);
            type("*ut");
            filter(3);
            // The wildcard filter first runs on the records at hand, and the await passes only
            // once all 20 matches have been taken in.
            await(() -> words().size() == endInUt.size());
            assertEquals(endInUt, words());
        } finally {
            // Stopped in finally so port 8765 is free for later tests even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    public void theSearchFieldClosesWithBackAndSubmittingOpensTheArticle() throws Exception {
        install(sample, sampleSource(false));
        open();
        type("app");
        // Back is delivered as a pre-IME key event, which collapses the search item.
        activity.searchView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.searchMenuItem.isActionViewExpanded());

        type("pear");
        // Any editor action on the field opens the typed word's article, even IME_ACTION_NONE.
        field().onEditorAction(EditorInfo.IME_ACTION_NONE);
        LaunchScenario.settle(activity);
        assertEquals("pear", activity.getSupportActionBar().getSubtitle());
    }
}
