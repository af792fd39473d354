package com.fenlerel.msdict.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;

/** When no ad comes, the house banner (remove the ads) shows in its place; when one comes, the house banner goes. */
final class AdViewListener extends AdListener
{
	final MainActivity activity;

	AdViewListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onAdLoaded()
	{
		activity.adBannerImage.setVisibility(View.GONE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		if (activity.adBannerImage.getParent() == null)
		{
			ViewGroup layout = (ViewGroup)activity.findViewById(R.id.main_view);
			LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.addView(activity.adBannerImage, layout.indexOfChild(activity.adView) + 1, layoutParams);
		}
		if (activity.adView.getVisibility() == View.VISIBLE)
			activity.adBannerImage.setVisibility(View.VISIBLE);
	}
}
