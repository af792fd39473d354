package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The featured-words widget, previews for other apps, the dictionary list and search suggestions, on the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlePreviewTest {
    static final String EXTRA = "com.fenlerel.msdict.preview.extra.";
    Application app;
    DictionaryManager manager;
    String path;
    int startId;

    @Before
    public void placeSampleDictionary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = DictionaryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = DictionaryManager.getInstance(app);
        path = manager.getDictionaries()[0].getPath();
        // a complete file in the cache folder: the catalogue opens it from the device
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), new File(manager.getDeviceId(), path));
    }

    @After
    public void closeDictionary() {
        manager.refreshDictionaries();
    }

    // the system search asks from another thread; the provider waits for the main looper
    Cursor suggest(String word) throws Exception {
        Uri uri = Uri.parse("content://" + app.getPackageName() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + word);
        FutureTask<Cursor> query = new FutureTask<>(() -> app.getContentResolver().query(uri, null, null, null, null));
        new Thread(query).start();
        for (long end = System.currentTimeMillis() + 10000; !query.isDone(); Thread.sleep(5)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return query.get();
    }

    @Test
    public void suggestionsAreTheEntriesTheWordNames() throws Exception {
        Cursor rows = suggest("mandarin");
        assertEquals(2, rows.getCount());
        String[] expected = { "Mandarin", "mandarin" };
        for (int i = 0; i < 2; i++) {
            assertTrue(rows.moveToNext());
            assertEquals(expected[i], rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("Fruit and Sweets", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            assertEquals(path + "?idx=" + (9 + i), rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        }
        // case and accents aside
        rows = suggest("ECLAIR");
        assertTrue(rows.moveToNext());
        assertEquals("\u00e9clair", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals(0, suggest("kiwi").getCount());
    }

    @Test
    public void excludedWordsIgnoreCaseAndSkipLinesOutOfAToZ() throws Exception {
        ExcludedWords words = new ExcludedWords(app);
        assertTrue(words.isExcluded("the"));
        assertTrue(words.isExcluded("The"));
        assertFalse(words.isExcluded("theme"));
        assertFalse(words.isExcluded("\u00e9clair"));

        // a list with a word that has no slot among a-z
        File apk = File.createTempFile("excluded", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ExcludedRandomWords.txt"));
            zip.write("Words\nand\n\u00e0\nthe\n".getBytes(StandardCharsets.UTF_8));
        }
        final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        words = new ExcludedWords(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        assertEquals(List.of("and", "the"), words.words);
        assertTrue(words.isExcluded("The"));
    }
}
