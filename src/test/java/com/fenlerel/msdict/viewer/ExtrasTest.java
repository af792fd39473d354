package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ExtrasContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void extrasListItsItemsAndTheUserGuideShowsItsPage() {
        // no bookmarks, no history: of the flashcard tests only random words
        BookmarkStore.root = null;
        EntrySource.instance = null;
        ExtrasFragment extras = TestHost.host(new ExtrasFragment());
        ExtrasContainer items = (ExtrasContainer) extras.getView().findViewById(ViewIds.extras_container);
        assertEquals(3, items.getChildCount());
        assertEquals("User guide", ((TextView) items.getChildAt(0).findViewById(ViewIds.title)).getText().toString());

        items.getChildAt(0).performClick();
        Intent intent = shadowOf(extras.getActivity()).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), intent.getComponent().getClassName());
        items.getChildAt(1).performClick();
        assertEquals(ProductLinks.productUrls[0], shadowOf(extras.getActivity()).getNextStartedActivity().getDataString());

        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/userguide/userguide.html", shadowOf(web).getLastLoadedUrl());
    }
}
