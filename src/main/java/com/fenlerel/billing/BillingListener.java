/*
 * Callbacks from BillingState for state changes and for purchase intents a listener may claim.
 */
package com.fenlerel.billing;

import android.app.PendingIntent;

public interface BillingListener {
	void onStateChanged();
	boolean onPurchaseIntent(PendingIntent pendingIntent);
}
