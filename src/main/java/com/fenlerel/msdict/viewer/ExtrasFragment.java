/*
 * Builds the Extras tab as clickable items in an ExtrasContainer, and each item starts an
 * activity, opens a product link or requests a purchase. refreshContent rebuilds every item, first
 * from onCreateView. The shared RefreshObserver is registered with the bookmark store, the entry
 * source and the billing state from onCreateView until onDestroyView. The tab takes no search
 * query and offers no list model.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.billing.BillingState;
import com.fenlerel.msdict.index.BookmarkNode;
import com.fenlerel.msdict.viewer.flashcards.EntryTree;
import com.fenlerel.msdict.viewer.views.ExtrasContainer;

/**
 * The Extras tab: flashcard tests, the user guide, more products and, in free mode, removing the ads.
 */
public class ExtrasFragment extends BaseContentFragment implements View.OnClickListener
{
    ExtrasContainer container;
    /**
     * Kept so that onClick can tell the plain items apart by identity. They are reassigned on each
     * refresh because the old views are removed.
     */
    View userGuideItem;
    View productsItem;
    /**
     * Null outside free mode, so no clicked view can match it.
     */
    View removeAdsItem;
    /**
     * One instance serves all three registrations, so the same object can be unregistered in
     * onDestroyView.
     */
    final RefreshObserver observer = new RefreshObserver(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(LayoutIds.extras, container, false);
        // The parameter shadows the field, hence this.container. The field must be set before
        // refreshContent adds items to it.
        this.container = (ExtrasContainer) v.findViewById(ViewIds.extras_container);
        refreshContent();
        // the items follow the bookmarks, the history and the billing state, as the History and Bookmarks tabs follow theirs
        BookmarkStore.observers.registerObserver(observer);
        EntrySource.getInstance(getActivity()).registerObserver(observer);
        BillingState.addListener(observer);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Must mirror the three registrations in onCreateView, or the sources keep holding this
        // fragment's observer after its view is gone.
        BookmarkStore.observers.unregisterObserver(observer);
        EntrySource.getInstance(getActivity()).unregisterObserver(observer);
        BillingState.removeListener(observer);
        super.onDestroyView();
    }

    View addItem(int title, int icon)
    {
        // The item has no subtitle. Its clicks go to onClick, which recognises it by the view
        // returned here.
        View item = container.addExtraItem(getString(title), null,
                        BitmapFactory.decodeResource(getResources(), icon), true);
        item.setOnClickListener(this);
        return item;
    }

    // a flashcard test on a source of FlashcardActivity (SOURCE): the folders with bookmarks, the history, random words
    void addFlashcards(String title, int source)
    {
        View item = container.addExtraItem(title, getString(StringIds.extras_flashcards),
                        BitmapFactory.decodeResource(getResources(), DrawableIds.ic_extras_hangman), true);
        item.setOnClickListener(this);
        // The intent is stored as the view's tag and started unchanged by onClick.
        Intent intent = new Intent(getActivity(), FlashcardActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("SOURCE", source);
        item.setTag(intent);
    }

    @Override
    protected void refreshContent()
    {
        // Each refresh starts from an empty container, so repeated notifications do not duplicate
        // items.
        container.removeAllViews();
        userGuideItem = addItem(StringIds.extras_user_guide, DrawableIds.ic_extras_userguide);
        productsItem = addItem(StringIds.extras_more_products, DrawableIds.ic_extras_shop);
        BookmarkNode root = BookmarkStore.getRoot(getActivity());
        EntryTree sources = new EntryTree(root, EntrySource.getInstance(getActivity()));
        // i outlives the loop, so the history and the random words take the next source numbers.
        // With two folders and history they get 0 and 1, then 2 for history and 3 for random
        // words; without history, random words get 2.
        int i = 0;
        for (; i < sources.size(); i++)
        {
            addFlashcards(sources.findNode(i, root).getContent(), i);
        }
        if (sources.hasHistory())
        {
            addFlashcards(getString(R.string.tab_history), i++);
        }
        addFlashcards(getString(StringIds.extras_random_words), i);
        removeAdsItem = BillingState.isFreeMode(getActivity()) ?
                        addItem(StringIds.extras_remove_ads, DrawableIds.ic_extras_remove_ads) : null;
    }

    @Override
    public void onClick(View v)
    {
        // Flashcard items are recognised first, by their Intent tag; addItem sets no tag on the
        // other items.
        if (v.getTag() instanceof Intent)
        {
            startActivity((Intent) v.getTag());
        }
        else if (v == userGuideItem)
        {
            startActivity(new Intent(getActivity(), UserGuideActivity.class));
        }
        else if (v == productsItem)
        {
            // Opens the first product link with whatever app handles ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ProductLinks.productUrls[0])));
        }
        else if (v == removeAdsItem)
        {
            BillingState.requestPurchase(getActivity());
        }
    }

    /**
     * The tab has nothing to filter, so the query is ignored.
     */
    @Override
    public void setQuery(String query)
    {
    }

    @Override
    public boolean canSearch()
    {
        return false;
    }

    @Override
    public ContentModel getModel()
    {
        return null;
    }
}
