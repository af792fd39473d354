/*
 * Drives key activation end to end: a key dialog checked by LicenseManager.isValidKey feeds
 * ActivationFlow, which talks to a local license server. The test class is itself the
 * ActivationHost: it supplies the activity and records each onActivationChanged value in changes.
 * setUp clears the LicenseManager singleton before init, so each test's flow sees a new instance.
 */
package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.StringIds;
import com.fenlerel.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivationFlowTest implements ActivationHost {
    private HttpServer server;
    private Activity activity;
    private ActivationFlow flow;
    private final List<Boolean> changes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the voucher
        // URL.
        server = LicenseServer.start(0);
        System.setProperty("msdict.voucher.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/voucher_verify.php");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseManagerTest.restart();
        // The product bytes 21, 3, 7 match LicenseManagerTest, with a 5-day trial.
        LicenseManager.init(activity, 5, (short) 21, (short) 3, (short) 7);
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests from picking up a URL for a stopped server.
        System.clearProperty("msdict.voucher.url");
        server.stop(0);
    }

    @Override
    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public void onActivationChanged(boolean activated) {
        changes.add(activated);
    }

    // wired as the registration dialog wires it: OK needs a valid key, a confirmed key goes to the server
    private EnterKeyDialog showKeyDialog() {
        // The flow is created only when OK confirms a key, so flow stays null until then; the
        // refused-key test reads it after the click.
        EnterKeyDialog dialog = new EnterKeyDialog(activity, 0, new TextInputListener() {
            public void onConfirmed(int requestCode, String input) {
                flow = new ActivationFlow(ActivationFlowTest.this);
                flow.startVerification(input);
            }
            public void onCancelled(int requestCode) {}
            public void onNeutral(int requestCode) {}
        }, new InputValidator() {
            public boolean validate(int requestCode, String input) {
                return LicenseManager.isValidKey(input);
            }
            public String getErrorMessage() {
                return null;
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void okNeedsThirteenDigits() {
        EnterKeyDialog dialog = showKeyDialog();
        EditText edit = dialog.getEditView();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled with an empty field; twelve digits, or thirteen characters containing
        // a letter, both keep it disabled.
        assertFalse(ok.isEnabled());
        edit.setText("123456789012");
        assertFalse(ok.isEnabled());
        edit.setText("12345678901x3");
        assertFalse(ok.isEnabled());
        edit.setText("1234567890123");
        assertTrue(ok.isEnabled());
    }

    @Test
    public void keyRefusedByServerShowsMessageAndStaysUnactivated() throws Exception {
        EnterKeyDialog dialog = showKeyDialog();
        dialog.getEditView().setText("1234567890123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the click queued before checking that the dialog closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        ProgressDialog progress = flow.progressDialog;
        assertTrue(progress.isShowing());
        // Waits up to 10 s for the verifier thread, then idles the looper so the flow's follow-up
        // on the main thread runs before the checks.
        flow.verifier.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(progress.isShowing());
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(StringIds.reg_no_valid_license), shadowOf(result).getMessage().toString());
        assertFalse(LicenseManager.getInstance().isActivated());

        // changes stays empty until the result dialog's neutral button is pressed; after that it
        // holds a single false.
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), changes);
    }
}
