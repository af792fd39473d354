/*
 * Robolectric tests of MainActivity started from its launcher intent against the class-wide
 * dictionary server, plus a local licence server stub for key checks. Before each test, the
 * singletons' static instance fields are nulled by reflection, the stub is started on a free port,
 * and its address is put in a system property; only then is the activity launched. The tests cover
 * a failed lookup, copying an article, the Contents tab, and the registration dialog during and
 * after the trial. Each test drives the main looper through LaunchScenario.settle or explicit
 * idles so that posted work runs before the assertions.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.fenlerel.msdict.activation.EnterKeyDialog;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;
import com.fenlerel.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The article pane, the contents and the registration dialog, from MainActivity's launcher intent, on the sample dictionary's server. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenlerel.msdict.activation") // the trial follows Robolectric's clock
public class ArticlePaneTest {
    /**
     * One dictionary server is shared by all tests in the class, started before the first test and
     * stopped after the last.
     */
    @ClassRule
    public static final ExternalResource server = Launcher.dictionaryServerRule();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    HttpServer licenseServer;

    /**
     * Passing null as the target object only works for a static field; an instance field here
     * would make Field.set throw.
     */
    static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing these before the launch makes each getInstance build a fresh object for this
        // test instead of reusing one from an earlier test.
        for (Class<?> c : new Class<?>[] { DictionaryManager.class, LicenseManager.class, RegistrationManager.class, EntrySource.class })
            reset(c, "instance");
        // Port 0 lets the system pick a free port, and the port actually bound is read back from
        // getAddress for the property below.
        licenseServer = LicenseServer.start(0);
        System.setProperty("msdict.voucher.url",
                "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/voucher_verify.php");
        controller = MainActivityTest.launch(true);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The property is cleared and the stub stopped with no delay, so the next test's setUp can
        // start its own stub on a new port.
        System.clearProperty("msdict.voucher.url");
        licenseServer.stop(0);
    }

    WordDetailsFragment open(String word) throws Exception {
        MainActivityTest.open(controller, word);
        return details();
    }

    WordDetailsFragment details() {
        // The cast fails if some other fragment type occupies the details container.
        return (WordDetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    @Test
    public void aWordNotThereShowsTheMessageAndThePaneKeepsItsArticle() throws Exception {
        WordDetailsFragment details = open("apple");
        assertEquals("apple", EntrySource.getInstance(activity).getEntry(0).getValue());

        // The query goes through the pane itself, as a link inside the article would, for a word
        // the sample dictionary lacks.
        details.onQuerySubmitted("?article&open&txt=pelican"); // a tapped link
        LaunchScenario.settle(activity);
        assertEquals(activity.getString(StringIds.word_not_found, "\"pelican\""), ShadowToast.getTextOfLatestToast());
        assertEquals("apple", activity.getSupportActionBar().getSubtitle());
        assertTrue(details.articleView.getText().contains("A round fruit with red or green skin."));
        // The failed lookup leaves the pane's history unchanged: the apple article is still shown
        // and there is nothing to go back to.
        assertFalse(details.canGoBack());

        // another app asks: the earlier article is cleared first, and the pane put up for the word closes
        MainActivityTest.open(controller, "zebra");
        assertEquals(activity.getString(StringIds.word_not_found, "\"zebra\""), ShadowToast.getTextOfLatestToast());
        // Unlike the in-pane link, an outside request with no match hides the whole details
        // container.
        assertEquals(View.GONE, activity.findViewById(R.id.details_pane).getVisibility());
    }

    @Test
    public void copyAllPutsTheArticleOnTheClipboard() throws Exception {
        WordDetailsFragment details = open("plum");
        shadowOf(activity).clickMenuItem(ViewIds.copy_all);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(details.articleView.getText(), clipboard.getText().toString());
        assertTrue(clipboard.getText().toString().contains("A soft round fruit with a stone."));
    }

    @Test
    public void contentsTabListsTheContentsAndAnItemOpens() throws Exception {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Contents", bar.getTabAt(1).getText().toString());
        bar.selectTab(bar.getTabAt(1));
        LaunchScenario.settle(activity);
        TocFragment toc = (TocFragment) activity.tabManager.getCurrentFragment();
        String contents = toc.articleView.getText();
        for (String item : new String[] { "Fruit", "almond", "Banana", "Citrus", "mandarin", "Sweets", "éclair" })
            assertTrue(item, contents.contains(item));

        // The offset is one character into "Banana", so it lies inside the anchor's text and not
        // on its boundary.
        String link = toc.articleView.getDocView().getAnchorAt(contents.indexOf("Banana") + 1).link;
        toc.onQuerySubmitted(link); // a tapped item
        LaunchScenario.settle(activity);
        assertTrue(details().articleView.getText().contains("A long yellow fruit"));
    }

    // in the trial, an article opened shows the dictionary's About document with the registration buttons
    ArticleDialogFragment registration(String word) throws Exception {
        open(word);
        // Null if the About dialog was not shown under this tag, in which case the callers fail on
        // the cast or dereference.
        return (ArticleDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
    }

    @Test
    public void registrationSendsTheKeyToTheLicenceServer() throws Exception {
        ArticleDialogFragment about = registration("apple");
        AlertDialog dialog = (AlertDialog) about.getDialog();
        String text = about.articleView.getText();
        assertTrue(text.contains("a sample dictionary made by the stand-in dictionary writer"));
        assertTrue(text.contains(activity.getString(StringIds.label_about_trial_period, 14)));
        assertEquals(activity.getString(StringIds.btn_register), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(StringIds.btn_buy), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activity.getString(StringIds.btn_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EnterKeyDialog keyDialog = (EnterKeyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText key = (EditText) keyDialog.findViewById(ViewIds.text_input_edit);
        // Twelve digits keep the dialog's OK button disabled; the thirteen-digit key below is long
        // enough to submit.
        key.setText("123456789012");
        assertFalse(keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        key.setText("1234567890123");
        keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the progress dialog is the latest dialog when
        // it is read next.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Up to 500 rounds of 20 ms, about ten seconds; each round idles the main looper so the
        // reply posted from the stub's thread is handled and the progress dialog can close.
        for (int i = 0; i < 500 && progress.isShowing(); i++) { // the refusal comes from the stand-in's thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringIds.reg_no_valid_license), shadowOf(refusal).getMessage().toString());
        assertFalse(LicenseManager.getInstance().isActivated());
        // After the refusal the Register button is enabled again, so the user can try another key.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void closeFinishesTheActivityOnlyAfterTheTrial() throws Exception {
        ((AlertDialog) registration("apple").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LaunchScenario.settle(activity);
        assertFalse(activity.isFinishing());

        // a later start of the app, the trial over
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofDays(15));
        // LicenseManager is rebuilt so it reads the trial state against the advanced clock rather
        // than keeping its earlier state.
        reset(LicenseManager.class, "instance");
        controller.restart().resume();
        ArticleDialogFragment about = registration("pear");
        assertTrue(about.articleView.getText().contains(activity.getString(StringIds.label_about_no_trial)));
        ((AlertDialog) about.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LaunchScenario.settle(activity);
        // After the trial, Close on the About dialog finishes the activity, whereas during the
        // trial it did not.
        assertTrue(activity.isFinishing());
    }
}
