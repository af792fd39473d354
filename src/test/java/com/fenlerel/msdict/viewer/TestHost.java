package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Hosts a fragment the way MainActivity does and records the links it opens and the subtitle it sets. */
public class TestHost extends SherlockFragmentActivity implements NavigationListener, DetailsListener {
    final List<String> links = new ArrayList<String>();
    String subtitle;
    String query;

    static <F extends Fragment> F host(F fragment) {
        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MSDict_Theme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void openDictionaryLink(Fragment sourceFragment, String url) {
        links.add(url);
    }

    @Override
    public void showSearchResult(String subtitle, String query, boolean switchToCategoryPage) {
        this.subtitle = subtitle;
        this.query = query;
    }
}
