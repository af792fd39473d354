/*
 * Stand-in for Google Play services' ad listener (com.google.android.gms.ads.AdListener), which is served by no
 * registry here: an AdView tells it whether its ad has loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
