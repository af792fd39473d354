/*
 * Hands a tap on the banner view to BillingState.requestPurchase, with the MainActivity given at
 * construction as the purchase's host.
 */
package com.fenlerel.msdict.viewer;

import android.view.View;

import com.fenlerel.billing.BillingState;

/** The house banner offers the ad-free purchase. */
final class AdBannerClickListener implements View.OnClickListener
{
	final MainActivity activity;

	AdBannerClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		BillingState.requestPurchase(activity);
	}
}
