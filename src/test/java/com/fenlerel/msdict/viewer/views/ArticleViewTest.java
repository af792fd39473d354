package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.LongHolder;
import com.fenlerel.layout.Node;
import com.fenlerel.layout.Point;
import com.fenlerel.layout.PropertyMap;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.msdict.download.FileRecordStore;
import com.fenlerel.msdict.index.DecoderImpl;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.parse.CharsetSink;
import com.fenlerel.msdict.parse.TagHandler;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.MainActivityTest;
import com.fenlerel.msdict.viewer.ViewIds;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** An article shown in an ArticleView in an activity: drawn, tapped, stepped through with keys, dragged and zoomed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {
    /**
     * These are character offsets into the article text: "Hello world, see " is 17 characters, and
     * "apple and " adds 10 more.
     */
    static final int LINK = 17, WORD = 27; // "apple", "Guten"

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ArticleView view;
    final List<String> heard = new ArrayList<>();
    long down;

    // The tree as the dictionary reader's TagHandler builds it from the tag stream, with its link style.
    static Node article() {
        PropertyMap styles = new PropertyMap();
        StyleProps link = new StyleProps();
        link.spacingAfter = 0xFF;
        link.extraBits = 1;
        link.flags = 8704;
        styles.put("a", link);
        TagHandler tags = new TagHandler(styles, new CharsetSink("UTF-8"));
        tags.startElement(0);
        tags.startElement(2);
        text(tags, "Hello world, see ");
        // Element 7 with attribute 1 is what the tap test hears as the link "msdict:apple";
        // element 3 with attribute 3 gives the language "de" heard with "Guten".
        tags.startElement(7);
        attribute(tags, 1, "msdict:apple");
        text(tags, "apple");
        tags.endElement(7);
        text(tags, " and ");
        tags.startElement(3);
        attribute(tags, 3, "de");
        text(tags, "Guten Tag");
        tags.endElement(3);
        tags.endElement(2);
        // Thirty more paragraphs make the document taller than the 240-pixel view, which the drag
        // test needs in order to scroll past 100 pixels.
        for (int i = 0; i < 30; i++) {
            tags.startElement(2);
            text(tags, "Line " + i + " of the article.");
            tags.endElement(2);
        }
        tags.endElement(0);
        return tags.getRoot();
    }

    /**
     * Content goes in as UTF-8 bytes, matching the CharsetSink("UTF-8") the handler was built
     * with.
     */
    static void text(TagHandler tags, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        tags.content(bytes, 0, bytes.length);
    }

    static void attribute(TagHandler tags, int code, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        tags.attribute(code, bytes, 0, bytes.length);
    }

    @Before
    public void showArticle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ArticleView(activity, null);
        view.setOnLinkListener(new SuggestionListener() {
            public void onQuerySubmitted(String query) { heard.add(query); }
            public void onItemSelected(String query, String language) { heard.add(query + "/" + language); }
        });
        activity.setContentView(view, new ViewGroup.LayoutParams(320, 240));
        view.setDocument(article());
        // Runs what is due on the main looper, so the view is laid out before its height is
        // checked.
        idle(0);
        assertEquals(240, view.getHeight());
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that time.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The point is shifted 4 right and 8 down from the one getPointAt gives, so the tap falls on
     * the character itself.
     */
    Point middleOf(int pos) {
        Point p = view.docView.getPointAt(pos);
        p.x += 4;
        p.y += 8;
        return p;
    }

    /**
     * Every event of one gesture carries the time of its ACTION_DOWN, kept in down; send uses the
     * same field for the two-finger events.
     */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            down = now;
        MotionEvent e = MotionEvent.obtain(down, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(Point p) {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        idle(50);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
    }

    @Test
    public void textDrawsWithTheLinkInItsColour() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        Point start = view.docView.getPointAt(LINK), end = view.docView.getPointAt(LINK + 5);
        // More than 100 non-transparent pixels on the link's line show that text was drawn at all.
        assertTrue(inked(bitmap, 0, start.y, 320, start.y + 12) > 100);
        int blue = 0;
        // The scan covers 24 rows down from the link's top, from its first character up to the
        // character after its last.
        for (int y = start.y; y < start.y + 24; y++)
            for (int x = start.x; x < end.x; x++)
                if (bitmap.getPixel(x, y) == 0xFF0000FF)
                    blue++;
        assertTrue(blue >= end.x - start.x); // at least the underline
        // A plain draw leaves nothing pending, unlike the tap below.
        assertFalse(view.renderer.needsRedraw());
    }

    static int inked(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (bitmap.getPixel(x, y) != 0)
                    count++;
        return count;
    }

    @Test
    public void tapOnLinkGivesLinkAndTapOnWordGivesWordAndLanguage() {
        tap(middleOf(LINK + 2));
        // The tap selects the whole link, all 5 characters of "apple", not just the character
        // under the finger.
        assertEquals(5, view.docView.selectionLength());
        assertTrue(view.renderer.needsRedraw()); // the selection was painted outside onDraw
        // Taps 500 ms apart, and heard is read only after idling, so a link the view reports later
        // from the looper is still counted.
        idle(500);
        tap(middleOf(WORD + 2));
        idle(500);
        assertEquals(List.of("msdict:apple", "Guten/de"), heard);
    }

    // An article of the sample dictionary that the stand-in writer makes, read as the engine reads it.
    Node sampleArticle(String headword) throws Exception {
        File pdb = folder.newFile("sample.pdb");
        // This path is relative to the working directory, so the test must run from the project
        // root.
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), pdb);
        DictionaryReader reader = new DictionaryReader(DecoderImpl::new);
        reader.open(new FileRecordStore(pdb));
        LongHolder pos = new LongHolder(), rec = new LongHolder(), off = new LongHolder();
        assertTrue(reader.searchEntry(headword.getBytes(reader.getEncoding()), true, pos));
        // The reader gives the position and the record and offset as longs; the casts assume they
        // fit in an int.
        reader.seekEntry((int) pos.value, rec, off);
        return reader.readCompressedEntry((int) rec.value, (int) off.value,
                new CharsetSink(reader.getEncoding()), (rules, content) -> new TagHandler(rules, content));
    }

    @Test
    public void dpadDownSelectsTheLinkAndEnterOpensIt() throws Exception {
        view.setDocument(sampleArticle("apple"));
        assertTrue(view.getText(), view.getText().startsWith("noun A round fruit with red or green skin. See also pear"));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The link is reported as the target stored in the sample dictionary, not as the word
        // pear.
        assertEquals("?article&open&txt=pear", view.getSelectedLink());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of("?article&open&txt=pear"), heard);
        // nothing to the right: the key is not used
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
    }

    @Test
    public void dragScrollsTheDocument() {
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        for (int y = 180; y >= 60; y -= 20) {
            idle(20);
            touch(MotionEvent.ACTION_MOVE, 160, y);
        }
        touch(MotionEvent.ACTION_UP, 160, 60);
        // The drag covers 140 pixels in 20-pixel steps, 20 ms apart; requiring only 100 leaves
        // room for movement the view may take before it starts to drag.
        assertTrue(view.getScrollY() > 100);
        assertEquals(view.getScrollY(), view.docView.getOffsetY());
        // The first paragraph, "Hello world, see apple and Guten Tag", is 36 characters long.
        assertTrue(view.getFirstVisiblePosition() > 37); // past the first paragraph
        idle(500);
        assertEquals(List.of(), heard);
    }

    // as the app shows an article: its details pane switches zoom on
    @Test
    public void pinchAndDoubleTapZoomTheArticleOfTheDetailsPane() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sample is written to the cache path of the app's first catalog dictionary, so
        // opening "apple" reads it.
        DictionaryWriter.write(new File("stubs/sample/sample.txt"),
                new File(app.getCacheDir(), DictionaryManager.getInstance(app).getDictionaries()[0].getPath()));
        ActivityController<MainActivity> main = MainActivityTest.launch(true);
        MainActivityTest.open(main, "apple");
        view = (ArticleView) ((ViewGroup) main.get().getSupportFragmentManager().findFragmentById(ViewIds.details_pane).getView()).getChildAt(0);
        int range = view.computeVerticalScrollRange();
        // The span between the two fingers goes from 50 to 100 pixels, which doubles the zoom and,
        // within 2 pixels of rounding, the scroll range.
        pinch(50, 100);
        assertEquals(2f, view.zoom, 0.01f);
        assertEquals(2 * range, view.computeVerticalScrollRange(), 2);
        // zoomed in, the view can move right, and the key says so
        int scrollX = view.getScrollX();
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // A single DPAD_RIGHT press moves the view 40 pixels.
        assertEquals(scrollX + 40, view.getScrollX());

        Point p = new Point();
        p.x = 100;
        p.y = 100;
        tap(p);
        idle(100);
        // A second down 100 ms after the tap's up makes a double tap; no up follows, and after a
        // second the zoom is back at 1.
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        idle(1000);
        assertEquals(1f, view.zoom, 0.01f);
        // Neither the taps nor the double tap opened a link.
        assertEquals(List.of(), heard);

        // zoomed in, then a text size is set in the settings: zoom 1, and the article fills the view again
        pinch(50, 100);
        assertEquals(2f, view.zoom, 0.01f);
        // commit() writes synchronously, so the new text size is stored before the pause and
        // resume that apply it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TextSize", "large").commit();
        main.pause().resume();
        assertEquals(1f, view.zoom, 0.01f);
        assertEquals(view.computeHorizontalScrollExtent(), view.docView.getViewportWidth());
        assertEquals(0, view.getScrollX());
    }

    /**
     * Both fingers start at (100, 100); the second goes down fromSpan pixels to the right, moves
     * out to toSpan, then both lift.
     */
    void pinch(float fromSpan, float toSpan) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100;
            at[i].y = 100;
        }
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        at[1].x = 100 + fromSpan;
        // The pointer index 1, shifted into the action, marks the second finger as the one going
        // down.
        send(ids, at, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        at[1].x = 100 + toSpan;
        send(ids, at, MotionEvent.ACTION_MOVE);
        send(ids, at, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        touch(MotionEvent.ACTION_UP, 100, 100);
    }

    void send(MotionEvent.PointerProperties[] ids, MotionEvent.PointerCoords[] at, int action) {
        idle(20);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void largerTextMakesTheDocumentTaller() {
        int height = view.docView.getContentHeight();
        view.setTextSize("large");
        // Integer arithmetic: the document must grow by more than a quarter, e.g. above 500 from
        // 400.
        assertTrue(view.docView.getContentHeight() > height * 5 / 4);
        // measuring at half the width lays the article out anew, taller still
        view.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(view.getMeasuredHeight() > view.docView.getContentHeight());
    }
}
