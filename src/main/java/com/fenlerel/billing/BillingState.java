/*
 * Holds the billing state as a static int, cached from and written to the default shared
 * preferences, along with a static list of BillingListener objects. BillingReceiver and
 * BillingService report outcomes through setState, which stores the value and calls onStateChanged
 * on every listener; BillingService passes purchase PendingIntents out through dispatchPurchase.
 * isFreeMode and isRestricted combine the state with RegistrationManager features: state 1 means
 * free mode, and state 3 means free mode unless licensed. The first getState, or the first one
 * after resetState clears a 0, loads the stored value (default 0) and starts a
 * RESTORE_TRANSACTIONS request when that value is 0.
 */
package com.fenlerel.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.catalog.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

public class BillingState {
	// cached billing state, -1 until it is read from the preferences.
	static int state = -1;

	/**
	 * Writes and notifies only on a real change, so repeated reports of the same state are silent.
	 * commit finishes the preference write before any listener runs.
	 */
	static void setState(Context context, int newState) {
		if (newState != state) {
			state = newState;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putInt("com.fenlerel.billing.BILLING_STATE", newState);
			editor.commit();
			for (int i = 0; i < listeners.size(); i++)
				listeners.get(i).onStateChanged();
		}
	}

	public static void resetState() {
		if (state == 0)
			state = -1;
	}

	static List<BillingListener> listeners = new ArrayList<BillingListener>();

	public static void addListener(BillingListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(BillingListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The first listener that returns true claims the intent, and later listeners are not asked. A
	 * false result means no listener took it, and BillingService then sets state 1.
	 */
	static boolean dispatchPurchase(PendingIntent pendingIntent) {
		boolean dispatched = false;
		for (int i = 0; i < listeners.size(); i++) {
			BillingListener listener = listeners.get(i);
			if (listener.onPurchaseIntent(pendingIntent)) {
				dispatched = true;
				break;
			}
		}
		return dispatched;
	}

	static boolean isLicensed(Context context) {
		RegistrationManager registration = RegistrationManager.getInstance(context);
		if (context.getPackageName().equals("com.fenlerel.msdict.embedded.wireless.wordnet")
				&& registration.isFeatureEnabled(3, 6)) {
			return true;
		}
		return registration.isFeatureEnabled(1234, 5678);
	}

	public static boolean isRestricted(Context context) {
		if (context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.wordnet")
				&& getState(context) == 3
				&& !isLicensed(context))
			return true;
		return false;
	}

	public static boolean isFreeMode(Context context) {
		switch (getState(context)) {
		case 3:
			return !isLicensed(context);
		case 1:
			return true;
		}
		return false;
	}

	static int getState(Context context) {
		if (state >= 0)
			return state;

		state = PreferenceManager.getDefaultSharedPreferences(context).getInt("com.fenlerel.billing.BILLING_STATE", 0);
		if (state == 0) {
			Intent intent = new Intent(context, BillingService.class);
			intent.setAction("RESTORE_TRANSACTIONS");
			context.startService(intent);
		}
		return state;
	}

	public static void requestPurchase(Context context) {
		Intent intent = new Intent(context, BillingService.class);
		intent.setAction("REQUEST_PURCHASE");
		context.startService(intent);
	}

	static void showMessage(Context context, CharSequence message)
	{
	}
}
