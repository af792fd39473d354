/*
 * Stand-in for Google Play services' banner size (com.google.android.gms.ads.AdSize), which is served by no
 * registry here: a width and height in dp, FULL_WIDTH for the width of the screen.
 */
package com.google.android.gms.ads;

public final class AdSize {
	static final int FULL_WIDTH = -1;

	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
