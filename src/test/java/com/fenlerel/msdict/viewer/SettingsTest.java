/*
 * Checks that the clear-history and clear-cache preferences of SettingsActivity each open a
 * confirmation dialog and change nothing until its positive button is pressed. ask() clicks a
 * preference by key and returns the newest dialog. confirm() presses that button and runs the
 * posted work on the main looper.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static AlertDialog ask(SettingsActivity settings, String key) {
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clearing may be posted, so the looper is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearHistoryAndClearCacheEachAskFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Dropping the EntrySource singleton makes the count start from the single entry added
        // here.
        EntrySource.instance = null;
        EntrySource.getInstance(context).add("apple", HistoryTest.APPLE);
        File records = new File(DictionaryManager.getInstance(context).getCachePath(), "sample.pdb");
        // A record directory with a HEADER file, laid out as the manager caches dictionaries read
        // from the server.
        records.mkdirs();
        assertTrue(new File(records, "HEADER").createNewFile());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("suppres-download-prompt", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        AlertDialog dialog = ask(settings, "clear_history");
        // Only showing the dialog leaves the history intact.
        assertEquals(1, EntrySource.getInstance(context).getCount());
        confirm(dialog);
        assertEquals(0, EntrySource.getInstance(context).getCount());

        dialog = ask(settings, "clear_cache");
        assertTrue(records.exists());
        confirm(dialog);
        assertFalse(records.exists());
        // The lookup default is true, so reading false shows that clearing the cache writes false
        // for the prompt flag rather than just removing it.
        assertFalse(prefs.getBoolean("suppres-download-prompt", true));
    }
}
