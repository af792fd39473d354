package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.database.DataSetObserver;

import com.fenlerel.billing.BillingListener;

/** Refreshes a page when what it shows changes elsewhere: the bookmarks, the history, the billing state, the records of a dictionary read online. */
class RefreshObserver extends DataSetObserver implements BillingListener {
	private final BaseContentFragment fragment;

	RefreshObserver(BaseContentFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onChanged() {
		fragment.scheduleRefresh();
	}

	/**
	 * A change of billing state takes the same refresh as a change of data.
	 */
	@Override
	public void onStateChanged() {
		fragment.scheduleRefresh();
	}

	@Override
	public boolean onPurchaseIntent(PendingIntent pendingIntent) {
		// Purchase intents are left unhandled here.
		return false;
	}
}
