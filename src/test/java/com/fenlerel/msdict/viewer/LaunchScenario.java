package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, run by Launcher (not a test: surefire does not pick this name).
 * Steps: accept / decline (the positive / negative button of the dialog shown, as the licence agreement's
 * Accept / Decline), back (the Back key, to the dialog if one is shown), up (the action bar's Up), search:WORD (the system search),
 * msdict:URL (a view intent), or a word, which another app asks the dictionary for (DICTIONARY_SEARCH).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScenario {
    /**
     * System property holding the steps, one per line; Launcher sets it.
     */
    static final String STEPS = "msdict.launch.steps";

    ActivityController<MainActivity> controller;
    int shots = 0;

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phone() throws Exception {
        run();
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-large-land-mdpi")
    public void tablet() throws Exception {
        run();
    }

    void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenlerel.msdict.viewer", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle(controller.get());
        shot("start");
        // With the property unset, the split gives one empty step, which is skipped.
        for (String step : System.getProperty(STEPS, "").split("\n")) {
            if (step.isEmpty())
                continue;
            System.out.println("step: " + step);
            perform(step);
            settle(controller.get());
            shot(step);
            // Steps after the activity finishes would act on a finished activity, so the run
            // stops.
            if (controller.get().isFinishing()) {
                System.out.println("the activity has finished");
                break;
            }
        }
    }

    void perform(String step) {
        MainActivity activity = controller.get();
        Dialog dialog = null; // the dialog in front: the last one shown that still shows
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing())
                dialog = shown;
        // A step of accept or decline needs an AlertDialog showing.
        if (step.equals("accept") || step.equals("decline")) {
            ((AlertDialog) dialog).getButton(step.equals("accept") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        } else if (step.equals("back")) {
            // the key goes to the window in front: a dialog if one is shown
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialog != null)
                    dialog.dispatchKeyEvent(key);
                else
                    activity.dispatchKeyEvent(key);
            }
        } else if (step.equals("up")) {
            // Up arrives as the home menu item.
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        } else if (step.startsWith("search:")) {
            deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, step.substring("search:".length())));
        } else if (step.startsWith("msdict:")) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(step)));
        } else {
            // The word is URI-encoded, so a space or '&' stays inside the txt parameter.
            deliver(new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                    Uri.parse("msdict:?article&open&txt=" + Uri.encode(step))));
        }
    }

    /** Through ArticleActivity, the searchable activity other apps reach, which hands it on to MainActivity. */
    void deliver(Intent intent) {
        // Created only; the intent it forwards is read from its shadow.
        Activity article = Robolectric.buildActivity(ArticleActivity.class, intent).create().get();
        controller.newIntent(shadowOf(article).getNextStartedActivity());
    }

    /**
     * Runs the main looper until the app has been quiet for a while and its progress spinner is off
     * (the dictionary's records come from the server on other threads).
     */
    static void settle(Activity activity) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View spinner = activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        // Returns after 5 quiet rounds in a row, any busy round resetting the count; at most 500
        // rounds, each 100 ms of looper time.
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            looper.idleFor(Duration.ofMillis(100));
            // Real time, so the other threads can make progress.
            Thread.sleep(10);
            boolean busy = !looper.isIdle() || ((spinner != null) && (spinner.getVisibility() == View.VISIBLE));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Draws every window of the screen as the window manager would stack them, into target/launch. */
    void shot(String name) throws Exception {
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Black shows wherever no window covers the screen.
        canvas.drawColor(Color.BLACK);
        // Windows are drawn in the order the window manager lists them, so later ones land on top.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!window.isShown())
                continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // The dim darkens everything drawn so far, e.g. a dimAmount of 0.6 gives alpha 153.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            int x = 0, y = 0;
            // Only centred gravity is placed; any other window is drawn at the top-left.
            if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
                x = (bitmap.getWidth() - window.getWidth()) / 2;
            if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
                y = (bitmap.getHeight() - window.getHeight()) / 2;
            canvas.save();
            canvas.translate(x, y);
            window.draw(canvas);
            canvas.restore();
        }
        // Numbered from 01, e.g. the third shot for step "search:ban" is 03-search_ban.png.
        File file = new File("target/launch", String.format("%02d-%s.png", ++shots, name.replaceAll("[^A-Za-z0-9]+", "_")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
