/*
 * Exercises SearchSmallApp the way its host starts it. setUp clears the process-wide singletons,
 * writes the sample dictionary into the catalogue's cache path and calls start(), which builds a
 * new app on the application context. Tests then type a word and fire the search action, put text
 * on the clipboard, or click the back and dictionary buttons. shown() runs the main looper until
 * the controller's task has no manager and returns the article text. A test that restarts the app
 * stops the old instance first, and tearDown stops the last one before closing the dictionary.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;
import com.fenlerel.msdict.viewer.catalog.TestCatalog;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The Sony small app, started as its host starts it, on the sample dictionary placed on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenlerel.msdict.activation") // the trial follows Robolectric's clock
public class SearchSmallAppTest {
    Application context;
    SearchSmallApp app;
    /**
     * The view that shown() reads. start() looks it up again for each new app.
     */
    ArticleView article;

    // a new start of the process: the singletons are gone
    static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] { DictionaryManager.class, RegistrationManager.class, LicenseManager.class }) {
            // Each class keeps its singleton in a static field named "instance". Setting it to
            // null makes the next getInstance build a fresh object, as after a real restart.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        ShadowSystemClock.advanceBy(Duration.ofDays(100));
        context = RuntimeEnvironment.getApplication();
        DictionaryManager manager = DictionaryManager.getInstance(context);
        // Places the complete sample file where the catalogue expects its first dictionary, so
        // lookups read it locally.
        DictionaryWriter.write(new File("stubs/sample/sample.txt"),
                new File(manager.getCachePath(), manager.getDictionaries()[0].getPath()));
        start();
    }

    // as the host starts the small app
    void start() {
        app = new SearchSmallApp();
        app.start(context);
        // The article view is fetched through ViewIds, so start() must run before any test reads
        // it.
        article = (ArticleView) app.findViewById(ViewIds.article);
    }

    @After
    public void tearDown() {
        app.stop();
        DictionaryManager.getInstance(context).closeDictionary();
    }

    void submit(String word) {
        EditText search = (EditText) app.findViewById(ViewIds.search_field);
        search.setText(word);
        // The search action is what triggers a lookup. Setting the text alone does not.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    // the article view once the lookup is done
    String shown() throws Exception {
        // Polls every 5 ms of real time and fails with "no answer" after 20 seconds. The lookup
        // counts as done once the controller's task no longer reports a manager.
        for (long end = System.currentTimeMillis() + 20000; app._controller.task.getManager() != null; Thread.sleep(5)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return article.getText();
    }

    @Test
    public void opensWithTheSearchFieldAndNoChoiceOfOneDictionary() {
        // The window opens at its minimum width, and back is off because nothing has been looked
        // up yet.
        assertEquals(SearchSmallApp.MIN_LENGTH, app.getWindow().getAttributes().width);
        assertFalse(app._btnBack.isEnabled());
        EditText search = (EditText) app.findViewById(ViewIds.search_field);
        // the catalogue has one dictionary: the buttons stay hidden and unnamed
        search.requestFocus();
        // With one catalogue entry the selector is GONE and the first button has no label.
        // Focusing the field does not change that.
        assertEquals(View.GONE, app.findViewById(ViewIds.dictionary_selector).getVisibility());
        assertEquals("", ((Button) app.findViewById(ViewIds.dictionary1)).getText().toString());
    }

    @Test
    public void aDictionaryButtonLooksTheWordUpInItsDictionary() throws Exception {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        DictionaryInfo vegetables = new DictionaryInfo("Vegetables", "de", -1, -1,
                "http://127.0.0.1:8765/cgi-bin/pdb?file=vegetables.pdb", null, null);
        File source = File.createTempFile("vegetables", ".txt");
        source.deleteOnExit();
        Files.write(source.toPath(), "title: Vegetables\n[entry leek]\n<p>A long onion.</p>\n".getBytes("UTF-8"));
        DictionaryWriter.write(source, new File(manager.getCachePath(), vegetables.getPath()));
        // Only the catalogue entries change. The buttons are set up when the app starts, hence the
        // stop and start that follow.
        TestCatalog.setDictionaries(manager, manager.getDictionaries()[0], vegetables);
        // the host starts the small app again, now with two dictionaries
        app.stop();
        start();

        EditText search = (EditText) app.findViewById(ViewIds.search_field);
        search.requestFocus();
        assertEquals(View.VISIBLE, app.findViewById(ViewIds.dictionary_selector).getVisibility());
        Button second = (Button) app.findViewById(ViewIds.dictionary2);
        assertEquals("Vegetables", second.getText().toString());
        search.setText("leek");
        // Clicking the second button looks up the typed word in Vegetables and also makes that
        // dictionary the selected one.
        second.performClick();
        assertTrue(shown(), shown().contains("A long onion."));
        assertEquals(vegetables.getPath(), MSDictApp.getSelectedDictionary(context));
    }

    @Test
    public void typedAndCopiedWordsShowTheirArticlesAndBackReturns() throws Exception {
        submit("apple");
        assertTrue(shown(), shown().contains("A round fruit with red or green skin."));
        assertFalse(app._btnBack.isEnabled());

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A copied word is looked up even with surrounding space and a newline. As the second
        // lookup, it enables back.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, " plum\n"));
        assertTrue(shown(), shown().contains("A soft round fruit with a stone."));
        assertTrue(app._btnBack.isEnabled());

        // Back returns to "apple", the first lookup, and becomes disabled again.
        app._btnBack.performClick();
        assertTrue(shown(), shown().contains("A round fruit with red or green skin."));
        assertFalse(app._btnBack.isEnabled());

        // A word that is not found shows an empty article, yet back from it still returns to
        // "apple".
        submit("zebra");
        assertEquals("", shown());
        app._btnBack.performClick();
        assertTrue(shown(), shown().contains("A round fruit"));
    }

    @Test
    public void expiredTrialStopsLookups() throws Exception {
        submit("apple");
        shown();
        // the first check once the dictionary is open starts the trial (14 days in the catalogue)
        assertFalse(app.isDisabled());
        // Advancing exactly 14 days after the trial starts already counts as expired.
        ShadowSystemClock.advanceBy(Duration.ofDays(14));
        assertTrue(app.isDisabled());

        submit("plum");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "pear"));
        // While disabled, neither a submitted word nor a copied one replaces the "apple" article,
        // and back stays off.
        assertTrue(shown(), shown().contains("A round fruit with red or green skin."));
        assertFalse(app._btnBack.isEnabled());

        // a new start, with no dictionary open yet: the lookup that opens it is refused too
        app.stop();
        // After a restart the trial state persists. The lookup that would first open the
        // dictionary is refused and shows nothing.
        newProcess();
        start();
        submit("plum");
        assertEquals("", shown());
    }
}
