/*
 * Robolectric tests of how MainActivity starts, takes words and searches from other apps, and
 * moves between list and article, against the sample dictionary served on loopback for the whole
 * class. Before each test, restart clears the catalog and the licence singleton so each test
 * begins like a fresh process. A test builds the activity through launch, which seeds the
 * preferences first. It hands other apps' intents in through ArticleActivity with deliver or open.
 * After every action it calls LaunchScenario.settle so records fetched on other threads have
 * arrived before the action bar, panes and dialogs are checked.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.fenlerel.billing.BillingService;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;
import com.fenlerel.msdict.viewer.catalog.TestCatalog;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

// the activation package follows Robolectric's clock, so that a test can let the trial run out
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenlerel.msdict.activation")
public class MainActivityTest {
    /**
     * As a class rule the server starts once before the first test and stops after the last, on
     * the port Launcher reads from dictionary.xml.
     */
    @ClassRule
    public static final ExternalResource server = Launcher.dictionaryServerRule();

    /**
     * Set by start; a test that builds another MainActivity replaces activity but leaves
     * controller pointing at the first launch.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // a new start of the program: no singleton is left from the test before
    @Before
    public void restart() throws Exception {
        // Also called in the middle of the trial test, so that the licence state is worked out
        // again after the clock moves.
        TestCatalog.reset(RuntimeEnvironment.getApplication());
        // The field is static, so set is given a null target; without this, a LicenseManager from
        // an earlier test would carry its state into this one.
        Field instance = LicenseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** MainActivity from the launcher intent, with the licence agreement accepted before or not, and no download prompt. */
    public static ActivityController<MainActivity> launch(boolean licenseAccepted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity is built because MainActivity reads these on setup; commit
        // writes at once, and show_license_agreement is the inverse of licenseAccepted, so false
        // skips the dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_license_agreement", !licenseAccepted)
                .putBoolean("suppres-download-prompt", true).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup runs the activity through create, start, resume and visible before settle waits
        // for loading to finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        LaunchScenario.settle(controller.get());
        return controller;
    }

    void start(boolean licenseAccepted) throws Exception {
        controller = launch(licenseAccepted);
        activity = controller.get();
    }

    AlertDialog licenseDialog() {
        // The latest dialog shown must be showing and carry the licence title, so a different
        // dialog in front fails here rather than later.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.license_agreement_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    // as another app asks: through ArticleActivity, which hands the intent on to MainActivity
    static void deliver(ActivityController<MainActivity> controller, Intent intent) throws Exception {
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).create().get();
        // ArticleActivity only forwards: it must have finished itself, and the activity it started
        // is the intent MainActivity receives through onNewIntent.
        assertTrue(article.isFinishing());
        controller.newIntent(shadowOf(article).getNextStartedActivity());
        LaunchScenario.settle(controller.get());
    }

    public static void open(ActivityController<MainActivity> controller, String word) throws Exception {
        // The word goes into the URI without encoding, so callers pass plain words such as
        // "apple".
        deliver(controller, new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                Uri.parse("msdict:?article&open&txt=" + word)));
    }

    void deliver(Intent intent) throws Exception {
        deliver(controller, intent);
    }

    void open(String word) throws Exception {
        open(controller, word);
    }

    boolean shown(int id) {
        // The id must exist in the current layout, or findViewById returns null and this throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    CharSequence subtitle() {
        return activity.getSupportActionBar().getSubtitle();
    }

    @Test
    public void firstRunAsksForTheLicenceAndAcceptShowsTheTabs() throws Exception {
        start(false);
        licenseDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchScenario.settle(activity);

        // Accepting must store show_license_agreement as false; the default true passed here makes
        // a missing key fail the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_license_agreement", true));
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        String[] tabs = {"Word list", "Contents", "History", "Bookmarks", "Extras"};
        assertEquals(tabs.length, bar.getTabCount());
        for (int i = 0; i < tabs.length; i++)
            assertEquals(tabs[i], bar.getTabAt(i).getText().toString().replace('\n', ' '));
        assertTrue(activity.tabManager.getCurrentFragment() instanceof SearchFragment);

        // the next start goes straight to the main screen
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LaunchScenario.settle(activity);
        // Built without an intent, this activity relies only on the preference stored by the
        // accept above, which outlives the first activity.
        assertFalse(activity.licenseShown);
    }

    @Test
    public void declineOrLeavingTheLicenceEndsTheProgram() throws Exception {
        start(false);
        licenseDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LaunchScenario.settle(activity);
        // Declining finishes the activity; the next build still finds show_license_agreement true
        // and shows the dialog again.
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LaunchScenario.settle(activity);
        // cancel is what leaving the dialog without a button does, and it must end the program
        // like Decline.
        licenseDialog().cancel();
        LaunchScenario.settle(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wordFromAnotherAppOpensItsArticleFullScreenOnAPhone() throws Exception {
        start(true);
        // On a phone the article pane starts hidden and only the list shows.
        assertFalse(shown(R.id.details_pane));

        open("apple");
        // The word opens a WordDetailsFragment in details_pane, which takes the whole screen: the
        // category pane hides and the tabs give way to standard navigation.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof WordDetailsFragment);
        assertEquals("apple", subtitle());
        assertTrue(shown(R.id.details_pane));
        assertFalse(shown(R.id.category_pane));
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());

        // a link the query parser refuses is no article, and no crash
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?article&open&txt=apple&more")));
        // After the refused link the subtitle must still read "apple", so the open article is
        // kept.
        LaunchScenario.settle(activity);
        assertEquals("apple", subtitle());
    }

    @Test
    @Config(qualifiers = "large")
    public void aTabletShowsTheListAndTheArticleSideBySide() throws Exception {
        start(true);
        // The large qualifier switches multi_pane_layout on, so the list and the article share the
        // screen and the tabs stay.
        assertTrue(activity.isMultiPane());
        assertFalse(shown(R.id.details_pane));

        open("apple");
        assertEquals("apple", subtitle());
        assertTrue(shown(R.id.details_pane));
        assertTrue(shown(R.id.category_pane));
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());
    }

    // over an article too, which the forwarded intent takes away with its menu
    @Test
    public void systemSearchOpensTheSearchFieldWithTheWordAndItsMatches() throws Exception {
        start(true);
        open("apple");
        // The search comes while an article is open, and it must still expand the search item.
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ban"));

        assertTrue(activity.searchMenuItem.isActionViewExpanded());
        assertEquals("ban", activity.searchView.getQuery().toString());
        ListView list = (ListView) activity.searchFragment.getView().findViewById(android.R.id.list);
        // The list's first visible row is "Banana" for the query "ban", so the matches are already
        // filtered by the time settle returns.
        assertEquals("Banana", list.getItemAtPosition(list.getFirstVisiblePosition()));

        // the app not running: the search starts it, before its menu is made
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "che")).create().get();
        // The forwarded intent becomes the launch intent here, so MainActivity gets the query in
        // its first create rather than through onNewIntent.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(article).getNextStartedActivity()).setup().get();
        LaunchScenario.settle(activity);
        assertTrue(activity.searchMenuItem.isActionViewExpanded());
        assertEquals("che", activity.searchView.getQuery().toString());
    }

    // a link tapped in the article
    void follow(String word) throws Exception {
        ((WordDetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane))
                .onQuerySubmitted("?article&open&txt=" + word);
        LaunchScenario.settle(activity);
        // The subtitle shows the word of the article now in front, which is how each follow
        // confirms the link opened.
        assertEquals(word, subtitle());
    }

    @Test
    public void backAndUpStepBackThroughWhatWasOpened() throws Exception {
        start(true);
        open("apple");
        follow("pear");

        activity.onBackPressed();
        LaunchScenario.settle(activity);
        // With apple then pear open, the first Back returns to apple with the article pane still
        // shown.
        assertEquals("apple", subtitle());
        assertTrue(shown(R.id.details_pane));

        activity.onBackPressed();
        LaunchScenario.settle(activity);
        // The second Back leaves the article entirely: back to the list, with tabs again.
        assertFalse(shown(R.id.details_pane));
        assertTrue(shown(R.id.category_pane));
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());

        // Up goes to the top at once
        open("apple");
        follow("pear");
        // 0 is Window.FEATURE_OPTIONS_PANEL, the same call LaunchScenario makes for its up step;
        // one Up here does what two Back presses did above.
        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        LaunchScenario.settle(activity);
        assertFalse(shown(R.id.details_pane));
        assertTrue(shown(R.id.category_pane));
    }

    @Test
    public void withTheTrialOverTheAdAndTheHouseBannerShow() throws Exception {
        start(true);
        controller.pause().stop();
        // Stopping first and then moving the clock 15 days, which the instrumented activation
        // package reads, makes the trial run out while the activity is in the background.
        ShadowSystemClock.advanceBy(Duration.ofDays(15));
        restart();
        controller.restart().resume();
        LaunchScenario.settle(activity);
        // With the trial over and no licence registered, the count is 0.
        assertEquals(0, RegistrationManager.getInstance(activity).getLicenseCount());

        ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_view);
        // The ad sits at child 1 of main_view and the house banner at child 2, the same ImageView
        // the activity keeps in adBannerImage.
        assertTrue(main.getChildAt(1) instanceof AdView);
        ImageView banner = (ImageView) main.getChildAt(2);
        assertTrue(banner == activity.adBannerImage && banner.isShown());

        // the house banner offers the ad-free purchase
        banner.performClick();
        // The click starts BillingService through the application, so the application's shadow
        // holds the intent, with the REQUEST_PURCHASE action.
        Intent purchase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BillingService.class.getName(), purchase.getComponent().getClassName());
        assertEquals("REQUEST_PURCHASE", purchase.getAction());
    }
}
