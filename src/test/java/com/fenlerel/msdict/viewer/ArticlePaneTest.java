package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fenlerel.msdict.activation.EnterKeyDialog;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.ProductInfo;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;
import com.fenlerel.stubs.DictionaryWriter;
import com.fenlerel.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The article pane, the contents and the About/registration dialog on the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenlerel.msdict.activation") // the trial follows Robolectric's clock
public class ArticlePaneTest {

    /** Hosts the fragments as MainActivity does: links open in one details fragment. */
    public static class Host extends SherlockFragmentActivity implements NavigationListener, DetailsListener, HostActivity {
        final List<String> subtitles = new ArrayList<>();
        final List<String> queries = new ArrayList<>();
        WordDetailsFragment details;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout panes = new LinearLayout(this);
            FrameLayout categoryPane = new FrameLayout(this);
            categoryPane.setId(ViewIds.category_pane);
            FrameLayout detailsPane = new FrameLayout(this);
            detailsPane.setId(ViewIds.details_pane);
            panes.addView(categoryPane, new LinearLayout.LayoutParams(400, 800));
            panes.addView(detailsPane, new LinearLayout.LayoutParams(400, 800));
            setContentView(panes);
        }

        @Override
        public void openDictionaryLink(Fragment sourceFragment, String url) {
            if (details == null) {
                details = new WordDetailsFragment();
                getSupportFragmentManager().beginTransaction().add(ViewIds.details_pane, details).commit();
            }
            details.setQuery(url);
        }

        @Override
        public void showSearchResult(String subtitle, String query, boolean switchToCategoryPage) {
            subtitles.add(subtitle);
            queries.add(query);
        }

        @Override
        public void onLicenseChanged() {
        }

        @Override
        public void onSearchDismissed() {
        }
    }

    Context context;
    Host host;
    String dictionary;
    HttpServer licenseServer;

    static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] { DictionaryManager.class, LicenseManager.class, RegistrationManager.class, EntrySource.class })
            reset(c, "instance");
        licenseServer = LicenseServer.start(0);
        System.setProperty("msdict.voucher.url",
                "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/voucher_verify.php");

        host = Robolectric.buildActivity(Host.class).setup().get();
        context = host;
        // the whole dictionary file where the catalogue opens a complete local copy
        dictionary = DictionaryManager.getInstance(context).getDictionaries()[0].getPath();
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), new File(context.getCacheDir(), dictionary));
    }

    @After
    public void tearDown() {
        System.clearProperty("msdict.voucher.url");
        licenseServer.stop(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    WordDetailsFragment open(String url) {
        host.openDictionaryLink(null, url);
        idle();
        return host.details;
    }

    @Test
    public void wordOpensItsArticleAndLinksGoBack() {
        WordDetailsFragment details = open(dictionary + "?article&open&txt=apple");
        assertEquals(List.of("apple"), host.subtitles);
        assertTrue(details.articleView.getText().contains("A round fruit with red or green skin."));
        assertFalse(details.canGoBack());
        assertEquals("apple", EntrySource.getInstance(context).getEntry(0).getValue());

        details.onQuerySubmitted("?article&open&txt=pear"); // a tapped link
        idle();
        assertEquals("pear", host.subtitles.get(1));
        assertTrue(details.articleView.getText().contains("narrow at the top"));
        assertTrue(details.canGoBack());

        details.goBack();
        idle();
        assertEquals("apple", host.subtitles.get(2));
        assertEquals(host.queries.get(0), host.queries.get(2));
        assertFalse(details.canGoBack());
    }

    @Test
    public void copyPutsTheArticleOnTheClipboard() {
        WordDetailsFragment details = open(dictionary + "?article&open&txt=plum");
        details.onOptionsItemSelected(new ActionMenuItem(context, 0, ViewIds.copy_all, 0, 0, null));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(details.articleView.getText(), clipboard.getText().toString());
        assertTrue(clipboard.getText().toString().contains("A soft round fruit with a stone."));
    }

    @Test
    public void contentsTabListsTheContentsAndAnItemOpens() {
        TocFragment toc = new TocFragment();
        host.getSupportFragmentManager().beginTransaction().add(ViewIds.category_pane, toc).commit();
        idle();
        String contents = toc.articleView.getText();
        for (String item : new String[] { "Fruit", "almond", "Banana", "Citrus", "mandarin", "Sweets", "éclair" })
            assertTrue(item, contents.contains(item));

        String link = toc.articleView.getDocView().getAnchorAt(contents.indexOf("Banana") + 1).link;
        toc.onQuerySubmitted(link); // a tapped item
        idle();
        assertTrue(host.details.articleView.getText().contains("A long yellow fruit"));
    }

    // the registration dialog as MainActivity.maybeShowAboutDialog shows it, after initDictionaryKey
    ArticleDialogFragment showRegistration() {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        ProductInfo info = manager.getDictionaryInfo();
        LicenseManager.init(context, manager.getDownloadState(), (short) info.getProductId(), (short) info.getSiteId(), (short) 7);
        return show(ArticleDialogFragment.createWithArguments(dictionary, true));
    }

    ArticleDialogFragment show(ArticleDialogFragment about) {
        about.show(host.getSupportFragmentManager(), "AboutDictionaryFragment");
        idle(); // the dictionary opens, then the dialog shows again with its document
        return (ArticleDialogFragment) host.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
    }

    @Test
    public void aboutShowsTheDocument() {
        ArticleDialogFragment about = show(ArticleDialogFragment.newInstanceForIndex(context, 0));
        String text = about.articleView.getText();
        assertTrue(text.contains("a sample dictionary made by the stand-in dictionary writer"));
        assertTrue(text.contains(host.getString(StringIds.label_about_trial_period, 14)));
        AlertDialog dialog = (AlertDialog) about.getDialog();
        assertEquals(host.getString(StringIds.btn_close), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void registrationSendsTheKeyToTheLicenceServer() throws Exception {
        ArticleDialogFragment about = showRegistration();
        AlertDialog dialog = (AlertDialog) about.getDialog();
        assertTrue(about.articleView.getText().contains(host.getString(StringIds.label_about_trial_period, 14)));
        assertEquals(host.getString(StringIds.btn_register), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(host.getString(StringIds.btn_buy), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(host.getString(StringIds.btn_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EnterKeyDialog keyDialog = (EnterKeyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText key = (EditText) keyDialog.findViewById(ViewIds.text_input_edit);
        key.setText("123456789012");
        assertFalse(keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        key.setText("1234567890123");
        keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) { // the refusal comes from the stand-in's thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(StringIds.reg_no_valid_license), shadowOf(refusal).getMessage().toString());
        assertFalse(LicenseManager.getInstance().isActivated());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void closeFinishesTheActivityOnlyAfterTheTrial() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(100));
        ArticleDialogFragment about = showRegistration();
        ((AlertDialog) about.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(host.isFinishing());

        ShadowSystemClock.advanceBy(Duration.ofDays(14));
        reset(LicenseManager.class, "instance"); // a later start of the app
        about = showRegistration();
        assertTrue(about.articleView.getText().contains(host.getString(StringIds.label_about_no_trial)));
        ((AlertDialog) about.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(host.isFinishing());
    }
}
