package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.MarketBillingService;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Market billing (the ad-free item) run through BillingService and BillingReceiver against the stand-in Market. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    Application app;
    MarketBillingService market;
    MainActivity activity;
    /**
     * Actions of the service starts that runBilling handled, in the order the app asked for them.
     */
    final List<String> requests = new ArrayList<>();

    // a new start of the process: the singletons are gone (after the tests too, for the tests that follow)
    @Before
    @After
    public void restart() throws Exception {
        // Each class must keep a static field named instance, or getDeclaredField throws and every
        // test fails before it starts.
        for (Class<?> type : new Class<?>[] { DictionaryManager.class, RegistrationManager.class, LicenseManager.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Reset together with the listeners, so no test starts from another test's billing state
        // or callbacks.
        BillingState.state = -1;
        BillingState.listeners.clear();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the Market answers the app's bind intent
        market = new MarketBillingService(app);
        // The intent must match the app's bind intent in both action and package, or the bind
        // reaches no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), market);
    }

    // the main screen's purchase menu item (shown while a debugger is attached)
    void purchaseFromTheMainScreen() {
        // Both settings are stored before the activity is built, so they are in place when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_license_agreement", false)
                .putBoolean("suppres-download-prompt", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted while starting, before the menu item is picked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_test));
    }

    // the Market's checkout was handed to MainActivity.onPurchaseIntent, which started it
    void assertCheckoutStarted() {
        assertEquals("com.android.vending.billing.CHECKOUT", shadowOf(app).getNextStartedActivity().getAction());
    }

    // runs each service start the app asks for as the system would, with the Market's broadcasts in between
    void runBilling() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Skipped rather than stopped on, since starts of the billing service may still be
            // queued behind it.
            if (intent.getComponent() == null)
                continue; // the bind to the Market, recorded as a start too
            requests.add(intent.getAction());
            // Each request gets a new service instance, started once with no flags and start id 1.
            Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
            // Delivers the Market's broadcasts, which may queue further starts; the loop ends only
            // when the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    boolean featureEnabled() {
        return RegistrationManager.getInstance(app).isFeatureEnabled(1234, 5678);
    }

    @Test
    public void firstReadRestoresAndFindsNoOrders() {
        assertEquals(0, BillingState.getState(app));
        runBilling();
        // the Market's empty order list leaves nothing to confirm
        assertEquals(List.of("RESTORE_TRANSACTIONS", "CONFIRM_NOTIFICATIONS"), requests);
        assertEquals(3, BillingState.getState(app));
        assertTrue(BillingState.isFreeMode(app));
        assertFalse(featureEnabled());
    }

    @Test
    public void purchaseTheUserDoesNotPayEndsCancelled() {
        purchaseFromTheMainScreen();
        runBilling();
        assertEquals(List.of("REQUEST_PURCHASE"), requests);
        assertCheckoutStarted();
        // the user cancelled: answered, still unpaid
        assertEquals(3, BillingState.getState(app));
        assertFalse(BillingState.isLicensed(app));
        assertTrue(BillingState.isFreeMode(app));
        assertFalse(featureEnabled());
    }

    @Test
    public void onlyAPaidPurchaseIsConfirmedAndRegistered() {
        // Set before the purchase so the Market answers it with a paid order.
        market.setPaid(true);
        purchaseFromTheMainScreen();
        runBilling();
        // Only after a paid order does the app fetch the order's details and confirm it; the
        // cancelled purchase asks for nothing more.
        assertEquals(List.of("REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"), requests);
        assertCheckoutStarted();
        assertTrue(featureEnabled());
        assertTrue(BillingState.isLicensed(app));
        assertFalse(BillingState.isFreeMode(app));
    }

    @Test
    public void ordersAnsweringNoRequestOfOursAreIgnored() {
        // a paid order broadcast with a nonce the app never sent
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName());
        // The app never sent nonce 42, so this order must not grant the item even though it reads
        // as paid.
        intent.putExtra("inapp_signed_data", "{\"nonce\":42,\"orders\":[{\"notificationId\":\"1\",\"productId\":"
                + "\"ad.free.content\",\"packageName\":\"" + app.getPackageName() + "\",\"purchaseState\":0}]}");
        app.sendBroadcast(intent);
        runBilling();
        // The notification is still confirmed, yet the item stays unregistered.
        assertEquals(List.of("CONFIRM_NOTIFICATIONS"), requests);
        assertFalse(featureEnabled());
        assertFalse(BillingState.isLicensed(app));
    }
}
