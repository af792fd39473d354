package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.billing.BillingState;
import com.fenlerel.msdict.viewer.views.ExtrasContainer;

/**
 * The Extras tab: the user guide, more products and, in free mode, removing the ads.
 */
public class ExtrasFragment extends BaseContentFragment implements View.OnClickListener
{
    ExtrasContainer container;
    View userGuideItem;
    View productsItem;
    View removeAdsItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(LayoutIds.extras, container, false);
        this.container = (ExtrasContainer) v.findViewById(ViewIds.extras_container);
        refreshContent();
        return v;
    }

    View addItem(int title, int icon)
    {
        View item = container.addExtraItem(getString(title), null,
                        BitmapFactory.decodeResource(getResources(), icon), true);
        item.setOnClickListener(this);
        return item;
    }

    @Override
    protected void refreshContent()
    {
        container.removeAllViews();
        userGuideItem = addItem(StringIds.extras_user_guide, DrawableIds.ic_extras_userguide);
        productsItem = addItem(StringIds.extras_more_products, DrawableIds.ic_extras_shop);
        removeAdsItem = BillingState.isFreeMode(getActivity()) ?
                        addItem(StringIds.extras_remove_ads, DrawableIds.ic_extras_remove_ads) : null;
    }

    @Override
    public void onClick(View v)
    {
        if (v == userGuideItem)
        {
            startActivity(new Intent(getActivity(), UserGuideActivity.class));
        }
        else if (v == productsItem)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ProductLinks.productUrls[0])));
        }
        else if (v == removeAdsItem)
        {
            BillingState.requestPurchase(getActivity());
        }
    }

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
