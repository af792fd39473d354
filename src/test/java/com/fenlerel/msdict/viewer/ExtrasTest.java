/*
 * Tests the Extras tab: which items it lists and where two of them lead. titles selects tab 4 and
 * reads each item's title; FlashcardTest reuses it. The list grows with a bookmark folder, with
 * viewing history and, once billing has answered, with a Remove ads item. The second test binds a
 * MarketBillingService to the app's billing intent and runs each BillingService start the activity
 * queued, so the billing state changes before the tab is read again.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.fenlerel.billing.BillingService;
import com.fenlerel.billing.BillingState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Before
    public void reset() {
        // Static bookmark, history and billing state would otherwise carry over between tests in
        // the same process.
        BookmarkStore.root = null;
        EntrySource.instance = null;
        BillingState.resetState();
    }

    // the titles of the Extras tab's items, on the tab tapped
    static List<String> titles(MainActivity activity) throws Exception {
        ExtrasFragment extras = HistoryTest.tab(activity, 4);
        List<String> titles = new ArrayList<String>();
        // Each child of the container is a row view holding a ViewIds.title text.
        for (int i = 0; i < extras.container.getChildCount(); i++)
            titles.add(((TextView) extras.container.getChildAt(i).findViewById(ViewIds.title)).getText().toString());
        return titles;
    }

    @Test
    public void extrasOpenTheUserGuideAndMoreDictionaries() throws Exception {
        MainActivity activity = HistoryTest.launch().get();
        assertEquals("User guide", titles(activity).get(0));
        ViewGroup items = ((ExtrasFragment) activity.tabManager.getCurrentFragment()).container;
        // Item 0 starts UserGuideActivity; its intent is kept so the activity can be built from it
        // below.
        items.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), intent.getComponent().getClassName());
        items.getChildAt(1).performClick();
        // Item 1 starts an activity whose data is the first of the product URLs.
        assertEquals(ProductLinks.productUrls[0], shadowOf(activity).getNextStartedActivity().getDataString());

        // setup() takes the activity through create, start and resume, after which its WebView has
        // loaded the guide page from the assets.
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/userguide/userguide.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void extrasFollowTheBookmarksTheHistoryAndTheBillingState() throws Exception {
        // the Market answers the app's bind intent
        Application app = RuntimeEnvironment.getApplication();
        // The shadow answers a bind to this intent with a MarketBillingService, so the billing
        // request finds a Market to talk to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), new MarketBillingService(app));
        ActivityController<MainActivity> controller = HistoryTest.launch();
        MainActivity activity = controller.get();
        // no bookmarks, no history: of the flashcard tests only random words
        assertEquals(Arrays.asList("User guide", "More dictionaries", "Random words"), titles(activity));

        // a folder made and a bookmark in it, and the first word opened, from the Bookmarks tab next to it
        HistoryTest.tab(activity, 3);
        BookmarksTest.newFolder(activity, "Kitchen");
        MainActivityTest.open(controller, "apple");
        HistoryTest.menu(activity, ViewIds.add_bookmark);
        BookmarksTest.save(activity, "apple", 1);
        BookmarksTest.back(activity);
        // The folder Kitchen shows by name, and History appears once an article has been viewed.
        assertEquals(Arrays.asList("User guide", "More dictionaries", "Kitchen", "History", "Random words"), titles(activity));

        // the Market answers the restore the page asked for: free mode, so the ads can be removed
        Intent intent;
        // Every queued started service is drained, but only BillingService intents are run; each
        // is followed by settle so the tab refreshes.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BillingService.class.getName())) {
                Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
                LaunchScenario.settle(activity);
            }
        assertEquals(Arrays.asList("User guide", "More dictionaries", "Kitchen", "History", "Random words", "Remove ads"),
                titles(activity));
    }
}
