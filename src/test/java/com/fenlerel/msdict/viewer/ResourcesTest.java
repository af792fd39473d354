/*
 * Checks that the resources the code reaches for exist and have the types the code casts them to.
 * Layouts must inflate with the views looked up, and the RemoteViews layouts must take the calls
 * made on them. Menus, default settings, assets and the multi-pane flag must load. The ids pinned
 * in public.xml must match the constants in ViewIds and DrawableIds. Every view check goes through
 * find, which fails with the resource name or the actual class.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.fenlerel.msdict.activation.EnterKeyDialog;
import com.fenlerel.msdict.viewer.views.CategoryPager;
import com.fenlerel.msdict.viewer.views.ExtrasContainer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// about_dict, flashcard and search_small_app hold views.ArticleView, which does not compile yet: not inflated here.
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Returns the view with id under root, asserting it exists (the message is the id's entry
     * name) and is an instance of type (the message is the class found), so callers can cast it.
     */
    static View find(View root, int id, Class<?> type) {
        View v = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), v);
        assertTrue(v.getClass().getName(), type.isInstance(v));
        return v;
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        // A plain Activity gives a themed context for inflation without running MainActivity's
        // start-up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflating with a null parent is enough here; only the ids and view classes are checked.
        View main = inflater.inflate(R.layout.main_activity, null);
        find(main, R.id.main_view, LinearLayout.class);
        find(main, R.id.category_pager, CategoryPager.class);
        find(main, R.id.category_pane, FrameLayout.class);
        find(main, R.id.details_pane, FrameLayout.class);
        // download_prompt only has to inflate without throwing.
        View.inflate(activity, R.layout.download_prompt, null);

        View bookmark = View.inflate(activity, LayoutIds.edit_bookmark, null);
        find(bookmark, ViewIds.name, EditText.class);
        find(bookmark, ViewIds.location, View.class);
        find(bookmark, ViewIds.folder, Spinner.class);

        ExtrasContainer extras = new ExtrasContainer(activity);
        // The 1x1 bitmap serves as the icon; addExtraItem returns the item's view, whose title
        // must show the text passed.
        View item = extras.addExtraItem("Title", "Description", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false);
        assertEquals("Title", ((TextView) find(item, ViewIds.title, TextView.class)).getText().toString());
        find(item, ViewIds.description, TextView.class);
        find(item, ViewIds.icon, ImageView.class);

        EnterKeyDialog dialog = new EnterKeyDialog(activity, 0, null, null);
        // show creates the dialog's content, so findViewById can find the label and the edit field
        // after it.
        dialog.show();
        assertEquals(activity.getString(StringIds.reg_enter_key),
                ((TextView) dialog.findViewById(ViewIds.text_input_label)).getText().toString());
        assertTrue(dialog.findViewById(ViewIds.text_input_edit) instanceof EditText);

        // RemoteViews: the calls ArticlePreview's callback and DownloadService make
        PendingIntent pi = PendingIntent.getActivity(activity, 0, new Intent(), 0);
        RemoteViews preview = new RemoteViews(activity.getPackageName(), LayoutIds.article_preview);
        preview.setViewVisibility(ViewIds.text, View.GONE);
        preview.setTextColor(ViewIds.text, 0xff000000);
        preview.setTextViewText(ViewIds.text, "text");
        preview.setImageViewBitmap(ViewIds.image, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        preview.setOnClickPendingIntent(ViewIds.article_preview, pi);
        // apply inflates the layout and replays the calls above; the root's id must be
        // article_preview, so the click intent set on that id lands on the root itself.
        View applied = preview.apply(activity, null);
        assertEquals(ViewIds.article_preview, applied.getId());
        find(applied, ViewIds.image, ImageView.class);

        RemoteViews download = new RemoteViews(activity.getPackageName(), LayoutIds.download);
        download.setTextViewText(ViewIds.description, "description");
        // Maximum 100, progress 50, not indeterminate; the progress read back after apply must be
        // 50.
        download.setProgressBar(ViewIds.progress, 100, 50, false);
        download.setOnClickPendingIntent(ViewIds.btn_download, pi);
        download.setImageViewResource(ViewIds.btn_download, android.R.drawable.ic_media_play);
        applied = download.apply(activity, null);
        assertEquals(50, ((ProgressBar) find(applied, ViewIds.progress, ProgressBar.class)).getProgress());
        find(applied, ViewIds.btn_download, ImageView.class);
    }

    @Test
    public void menusSettingsAndAssetsLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MenuBuilder menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(R.menu.main_activity, menu);
        // Both menus go into one MenuBuilder, so one findItem loop covers items from main_activity
        // and flashcard_activity.
        new MenuInflater(context).inflate(Menus.flashcard_activity, menu);
        for (int id : new int[] { R.id.menu_search, R.id.menu_settings, R.id.download_database, R.id.menu_test,
                ViewIds.menu_previous_card, ViewIds.menu_next_card, ViewIds.menu_flip_card, ViewIds.menu_end_test })
            assertNotNull(menu.findItem(id));

        // With readAgain false the defaults from the settings XML are written only if they have
        // not been set before; TextSize then defaults to "normal".
        PreferenceManager.setDefaultValues(context, XmlIds.settings, false);
        assertEquals("normal", PreferenceManager.getDefaultSharedPreferences(context).getString("TextSize", null));

        ExcludedWords words = new ExcludedWords(context);
        assertTrue(words.isExcluded("the"));
        assertFalse(words.isExcluded("dictionary"));
        // open throws if an asset is absent, which fails the test; each stream is closed at once.
        for (String asset : new String[] { "LicenseAgreement.txt", "userguide/userguide.html", "fonts/MSANDRSYM.ttf" })
            context.getAssets().open(asset).close();

        assertFalse(context.getResources().getBoolean(R.bool.multi_pane_layout));
        RuntimeEnvironment.setQualifiers("large");
        // After setQualifiers("large") the application's resources are fetched again, and the flag
        // must flip from false to true.
        assertTrue(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.multi_pane_layout));
    }

    @Test
    public void pinnedIdsResolveToTheNamesInDrawableIdsAndViewIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pub = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        // Each match gives the type, name and hex id of one public.xml entry; an id entry goes to
        // ViewIds and any other type to DrawableIds.
        Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(pub);
        int count = 0;
        while (m.find()) {
            Class<?> ids = m.group(1).equals("id") ? ViewIds.class : DrawableIds.class;
            int value = ids.getField(m.group(2)).getInt(null);
            // Long.parseLong and then a cast keep the bits of any eight-digit hex, e.g. 7f080001
            // becomes 2131230721; the field's value must equal that, and the resources must name
            // it back with the same entry and type.
            assertEquals(m.group(2), (int) Long.parseLong(m.group(3), 16), value);
            assertEquals(m.group(2), res.getResourceEntryName(value));
            assertEquals(m.group(1), res.getResourceTypeName(value));
            count++;
        }
        // Without this count, a pattern that matched nothing would let the loop pass without
        // checking a single id.
        assertTrue(count > 40);
    }
}
