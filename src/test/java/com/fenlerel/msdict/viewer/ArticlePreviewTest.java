/*
 * Robolectric tests of the preview side of the viewer: the home-screen widget, the
 * ArticlePreviewService answering other apps through a PendingIntent or a bound Messenger, the
 * ordered broadcast that lists dictionaries, the search suggestion provider, and ExcludedWords.
 * Before each test the catalogue is reset and the sample dictionary is written whole into the
 * cache folder; after each test it is closed. Service requests go through start, which builds the
 * service, delivers one start command and pumps the main looper until the service stops itself.
 * Results are checked by drawing views and counting pixels of an exact colour, and by reading the
 * intents a tap would start.
 */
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.TestCatalog;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The featured-words widget, previews for other apps, the dictionary list and search suggestions, on the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlePreviewTest {
    /**
     * Prefix of the extra keys the service reads; each key is this prefix plus a name such as
     * DICTIONARY_ID or TEXT_COLOR.
     */
    static final String EXTRA = "com.fenlerel.msdict.preview.extra.";
    @ClassRule
    public static final ExternalResource server = Launcher.dictionaryServerRule();
    Application app;
    DictionaryManager manager;
    String path;
    int startId;

    @Before
    public void placeSampleDictionary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The catalogue's first dictionary path serves both as the dictionary id in requests and
        // as the file name under the cache folder.
        manager = TestCatalog.reset(app);
        path = manager.getDictionaries()[0].getPath();
        // a complete file in the cache folder: the catalogue opens it from the device
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), new File(manager.getCachePath(), path));
    }

    @After
    public void closeDictionary() {
        // Closing after each test keeps the next test's catalogue reset from finding this
        // dictionary still open.
        manager.closeDictionary();
    }

    // starts the preview service as the system would, and lets the queued lookups run until it stops
    void start(Intent intent) throws Exception {
        // Each call gets a new start id, as successive starts from the system would.
        ArticlePreviewService service = Robolectric.buildService(ArticlePreviewService.class, intent).create()
            .startCommand(0, ++startId).get();
        // Polls every 5 ms for up to 20 seconds, idling the main looper each time so results
        // posted from background work are handled, until the service calls stopSelf.
        for (long end = System.currentTimeMillis() + 20000; !shadowOf(service).isStoppedBySelf(); Thread.sleep(5)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // what a tap on the view starts
    Intent tap(View view) {
        // performClick returns true only when the view has a click handler; the shadow then holds
        // the activity intent that the handler started.
        assertTrue(view.performClick());
        return shadowOf(app).getNextStartedActivity();
    }

    static Bitmap picture(View view) {
        ImageView image = view.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The cast fails unless the image holds a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Only exact ARGB matches are counted, so anti-aliased edge pixels of a glyph are not. Callers
     * require more than 30 matches, at least 31 pixels, as proof that something was drawn in that
     * colour.
     */
    static int inked(Bitmap bitmap, int color) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color)
                    count++;
        return count;
    }

    // the address a tap on the widget's picture opens in MainActivity
    String shownWord(View widget) {
        // The address has the form path?article&open&idx=N.
        return tapPicture(widget).getDataString();
    }

    Intent tapPicture(View widget) {
        // The widget picture must contain at least 31 pure white pixels before its content area is
        // tapped.
        assertTrue(inked(picture(widget), Color.WHITE) > 30);
        Intent open = tap(widget.findViewById(R.id.content));
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        return open;
    }

    // the headword of the article MainActivity shows, started as the launcher starts it, then given the intent
    CharSequence openInMainActivity(Intent open) throws Exception {
        // Both preferences are written with commit, which is synchronous, so they are stored
        // before the activity is built below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_license_agreement", false)
            .putBoolean("suppres-download-prompt", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
        LaunchScenario.settle(main.get());
        // The intent reaches the already-running activity as a new intent, the way a tap arrives
        // while the app is open.
        main.newIntent(open);
        LaunchScenario.settle(main.get());
        return main.get().getSupportActionBar().getSubtitle();
    }

    @Test
    public void widgetShowsTheWordOfTheDayAllDayAndARandomWordOnRequest() throws Exception {
        // a fresh install: the dictionary is read record by record from the server
        assertTrue(new File(manager.getCachePath(), path).delete());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(FeaturedWordsWidget.class, R.layout.featured_words_widget);
        // Creating the widget makes its provider start the preview service; that start intent is
        // the update driven here.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", update.getAction());
        start(update);

        View view = widgets.getViewFor(widget);
        assertEquals(View.GONE, view.findViewById(R.id.text).getVisibility());
        String wordOfTheDay = shownWord(view);
        // The text line is hidden, and the picture links to an article by index.
        assertTrue(wordOfTheDay, wordOfTheDay.startsWith(path + "?article&open&idx="));

        // the next update the same day, and the word of the day button, show the same word
        start(update);
        assertEquals(wordOfTheDay, shownWord(widgets.getViewFor(widget)));
        assertTrue(widgets.getViewFor(widget).findViewById(R.id.word_of_the_day).performClick());
        Intent button = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", button.getAction());
        start(button);
        assertEquals(wordOfTheDay, shownWord(widgets.getViewFor(widget)));

        // the random button: any word; a few draws do not all give the word of the day
        boolean another = false;
        // Five draws, passing if any one differs from the word of the day, so a single random
        // repeat does not fail the test.
        for (int i = 0; i < 5; i++) {
            assertTrue(widgets.getViewFor(widget).findViewById(R.id.random_word).performClick());
            Intent random = shadowOf(app).getNextStartedService();
            assertEquals("com.fenlerel.msdict.RANDOM_WORD", random.getAction());
            start(random);
            another |= !wordOfTheDay.equals(shownWord(widgets.getViewFor(widget)));
        }
        assertTrue(another);

        // MainActivity opens the article of the picture
        Intent open = tapPicture(widgets.getViewFor(widget));
        // Everything after "idx=" (four characters) is the index: for data ending in "idx=7" this
        // gives "7", and the headword at entry 7 must be the subtitle MainActivity shows.
        String index = open.getDataString().substring(open.getDataString().indexOf("idx=") + 4);
        assertEquals(manager.getEntryText(Integer.parseInt(index)), openInMainActivity(open).toString());

        // search opens the app's search
        Intent search = tap(widgets.getViewFor(widget).findViewById(R.id.search));
        assertEquals("com.fenlerel.msdict.intent.action.LOCATE", search.getAction());
        assertEquals(new ComponentName(app, MainActivity.class), search.getComponent());
    }

    @Test
    public void anotherAppsSearchGetsAPictureOfTheArticleBack() throws Exception {
        RemoteViews views = search("cherry");
        View preview = views.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, preview.findViewById(R.id.text).getVisibility());
        assertTrue(inked(picture(preview), Color.BLUE) > 30);
        Intent open = tap(preview.findViewById(R.id.article_preview));
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        // From another app's search, the picture opens the variants lookup for the text instead of
        // an article index.
        assertEquals(path + "?article&variants&txt=cherry", open.getDataString());

        // a word the dictionary does not have: a line of text that says so
        preview = search("kiwi").apply(app, new FrameLayout(app));
        assertEquals(View.GONE, preview.findViewById(R.id.image).getVisibility());
        // With no match, the image is hidden and the text line carries the message.
        assertEquals("\"kiwi\" not found", ((TextView) preview.findViewById(R.id.text)).getText().toString());
    }

    // ACTION_SEARCH as another app sends it; the answer comes back through its PendingIntent
    RemoteViews search(String word) throws Exception {
        // A broadcast PendingIntent with no flags; the service answers by sending it with the
        // views under the given key.
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("client.PREVIEW"), 0);
        Bundle mine = new Bundle();
        mine.putString("client", "mine");
        start(new Intent(Intent.ACTION_SEARCH, null, app, ArticlePreviewService.class)
            .putExtra(SearchManager.QUERY, word)
            .putExtra(EXTRA + "DICTIONARY_ID", path)
            .putExtra(EXTRA + "TEXT_COLOR", Color.BLUE)
            .putExtra(EXTRA + "RESULT_PENDING_INTENT", reply)
            .putExtra(EXTRA + "RESULT_REMOTEVIEWS_KEY", "client.VIEWS")
            .putExtra(EXTRA + "RESULT_BUNDLE", mine));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is taken as the service's answer; its extras must include those
        // from RESULT_BUNDLE, checked through the "client" entry.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("client.PREVIEW", answer.getAction());
        assertEquals("mine", answer.getStringExtra("client"));
        return answer.getParcelableExtra("client.VIEWS");
    }

    @Test
    public void boundAppGetsThePreviewThroughItsMessenger() throws Exception {
        // A one-element array lets the anonymous handler store the reply. Message.obtain(msg)
        // copies it, because the looper recycles a message once handleMessage returns.
        final Message[] reply = new Message[1];
        Message ask = Message.obtain();
        ask.getData().putString(SearchManager.QUERY, "plum");
        ask.getData().putString(EXTRA + "DICTIONARY_ID", path);
        ask.getData().putInt(EXTRA + "IMAGE_WIDTH", 200);
        ask.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        });
        // The service is bound directly, without a start command, and the request travels through
        // a Messenger on the returned binder.
        IBinder binder = Robolectric.buildService(ArticlePreviewService.class).create().get().onBind(new Intent());
        new Messenger(binder).send(ask);
        shadowOf(Looper.getMainLooper()).idle();

        // The key is used exactly as the service writes it.
        RemoteViews views = reply[0].getData().getParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS");
        Bitmap bitmap = picture(views.apply(app, new FrameLayout(app)));
        // The returned bitmap has exactly the width asked for in IMAGE_WIDTH.
        assertEquals(200, bitmap.getWidth());
        assertTrue(inked(bitmap, Color.MAGENTA) > 30);
    }

    @Test
    public void dictionaryListGoesBackInTheOrderedBroadcastsResult() {
        final Bundle[] result = new Bundle[1];
        // The final receiver gets the result extras that the app's receivers filled in.
        // getResultExtras(true) creates an empty bundle when none was set, so result[0] is never
        // null after idling.
        app.sendOrderedBroadcast(new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), null,
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    result[0] = getResultExtras(true);
                }
            }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // With one dictionary in the catalogue, each list holds exactly one element, in matching
        // order.
        assertEquals(List.of(path), result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS"));
        assertEquals(List.of(app.getString(R.string.app_name)),
            result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES"));
        assertEquals(List.of(app.getPackageName()),
            result[0].getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES"));
        assertEquals(new ComponentName(app, ArticlePreviewService.class),
            result[0].getParcelable(app.getPackageName() + ".preview-service"));
    }

    // the system search asks from another thread; the provider waits for the main looper
    Cursor suggest(String word) throws Exception {
        Uri uri = Uri.parse("content://" + app.getPackageName() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + word);
        FutureTask<Cursor> query = new FutureTask<>(() -> app.getContentResolver().query(uri, null, null, null, null));
        new Thread(query).start();
        // Ten seconds at most, idling the main looper between checks so the provider's wait on it
        // can end.
        for (long end = System.currentTimeMillis() + 10000; !query.isDone(); Thread.sleep(5)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return query.get();
    }

    @Test
    public void suggestionsAreTheHeadwordsStartingWithThePrefix() throws Exception {
        // The prefix "man" matches two headwords that differ only in case, at entries 9 and 10.
        // For example, row 0 is "Mandarin" with data path?idx=9, and both rows share the second
        // line "Fruit and Sweets".
        Cursor rows = suggest("man");
        assertEquals(2, rows.getCount());
        String[] expected = { "Mandarin", "mandarin" };
        for (int i = 0; i < 2; i++) {
            assertTrue(rows.moveToNext());
            assertEquals(expected[i], rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("Fruit and Sweets", rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            assertEquals(path + "?idx=" + (9 + i), rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        }
        // No match gives an empty cursor, not null, since getCount is called on it.
        assertEquals(0, suggest("kiwi").getCount());
    }

    @Test
    public void excludedWordsIgnoreCaseAndSkipLinesOutOfAToZ() throws Exception {
        // Built from the app's own assets, the list matches regardless of case ("The" is excluded)
        // and whole words only ("theme" is not).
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
            // Of the four lines, the list keeps only "and" and "the". The line with an accented a,
            // which has no slot among a-z, is among those left out.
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
        // Lookup still ignores case with the list read from the replaced assets.
        assertTrue(words.isExcluded("The"));
    }
}
