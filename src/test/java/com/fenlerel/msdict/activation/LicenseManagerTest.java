/*
 * Checks LicenseManager's trial and stored-license handling across simulated restarts, which drop
 * the singleton but keep the files written through the application context. The tests move the
 * date with Robolectric's clock, then call restart and start to see what a new process would read
 * back.
 */
package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

// the package is instrumented so that LicenseManager's System.currentTimeMillis() follows Robolectric's clock
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenlerel.msdict.activation")
public class LicenseManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        restart();
    }

    // a new start of the app: the singleton is gone, the stored state stays
    static void restart() throws Exception {
        // Package-private and static, so ActivationFlowTest can reset the same singleton.
        Field instance = LicenseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private LicenseManager start(int trialDays) {
        LicenseManager.init(context, trialDays, (short) 21, (short) 3, (short) 7);
        return LicenseManager.getInstance();
    }

    @Test
    public void trialCountsDaysFromFirstStartAcrossRestarts() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(100));
        assertEquals(5, start(5).getRemainingDays());

        // Two days later, a new instance still counts from the first start: 5 − 2 = 3.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        restart();
        LicenseManager manager = start(5);
        assertEquals(3, manager.getRemainingDays());
        assertFalse(manager.isActivated());
    }

    @Test
    public void expiredTrialStaysExpiredAfterClockRollback() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(100));
        start(3);
        // Three days of a three-day trial leave 0.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        restart();
        assertEquals(0, start(3).getRemainingDays());

        // After the reset the clock reads day 101, earlier than the day-103 start that found 0
        // days left, yet no days come back.
        ShadowPausedSystemClock.reset(); // the clock is set back before the first start
        ShadowSystemClock.advanceBy(Duration.ofDays(101));
        restart();
        LicenseManager manager = start(3);
        assertEquals(0, manager.getRemainingDays());
        assertFalse(manager.isActivated());
    }

    @Test
    public void legacyDatabaseWithArbitraryCodeIsRefusedAndRemoved() throws Exception {
        // Besides the commented bytes, the file holds a leading int 1, a trailing int 0 and a UTF
        // string, in that order.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(".mssnDatabase", Context.MODE_PRIVATE))) {
            out.writeInt(1);
            out.write(new byte[] {21, 3, 7}); // the entry for this product
            out.write(new byte[] {0x12, 0x34, 0x56, 0x78}); // a code nobody issued for this device
            out.writeInt(0);
            out.writeUTF("356938035643809");
        }
        LicenseManager manager = start(5);
        assertFalse(manager.isActivated());
        // Refusing the code leaves the full 5-day trial and deletes the file.
        assertEquals(5, manager.getRemainingDays());
        assertFalse(context.getFileStreamPath(".mssnDatabase").exists());
    }
}
