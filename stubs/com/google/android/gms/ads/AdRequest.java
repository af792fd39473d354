/*
 * Stand-in for Google Play services' ad request (com.google.android.gms.ads.AdRequest), which is served by no
 * registry here. A request carries nothing: the stand-in AdView asks no ad network.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
