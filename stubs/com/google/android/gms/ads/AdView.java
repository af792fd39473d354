/*
 * Stand-in for Google Play services' banner view (com.google.android.gms.ads.AdView), which is served by no
 * registry here. It is a plain View the size of its AdSize that shows an empty banner (its background). There is
 * no ad network here, so every loadAd fails: the listener gets onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main
 * thread, as the SDK reports a request that brought no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	static final int ERROR_CODE_NO_FILL = 3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize;
	private AdListener adListener;

	private final Runnable noFill = new Runnable() {
		@Override
		public void run() {
			if (adListener != null)
				adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
		}
	};

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		// there is no ad network to ask for this unit's ads
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		handler.removeCallbacks(noFill);
		handler.post(noFill);
	}

	public void pause() {
		// no ad refresh runs in the stand-in
	}

	public void resume() {
	}

	public void destroy() {
		handler.removeCallbacks(noFill);
		adListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		final float density = getResources().getDisplayMetrics().density;
		int width = adSize.width == AdSize.FULL_WIDTH ? MeasureSpec.getSize(widthMeasureSpec)
				: resolveSize((int) (adSize.width * density), widthMeasureSpec);
		setMeasuredDimension(width, resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}
}
