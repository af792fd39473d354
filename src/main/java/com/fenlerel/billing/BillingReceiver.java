/*
 * Turns billing broadcasts into BillingState updates or BillingService starts. Response codes
 * become state changes directly. Purchase notifications and purchase-state changes are passed to
 * BillingService as GET_PURCHASE_INFORMATION and CONFIRM_NOTIFICATIONS requests, with their string
 * extras carried over, and any other action is only logged.
 */
package com.fenlerel.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BillingReceiver", "onReceive()");
		final String action = intent.getAction();
		Log.d("BillingReceiver", "action= " + action);
		if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing extra gives -1, which lands in the default branch along with 0 and any
			// code above 6, leaving the state unchanged.
			final int responseCode = intent.getIntExtra("response_code", -1);
			Log.i("BillingReceiver", " response_code= " + responseCode);
			switch (responseCode) {
			case 1:
			case 4:
			case 5:
			case 6:
				BillingState.setState(context, 3);
				break;
			case 2:
				BillingState.setState(context, 0);
				break;
			case 3:
				BillingState.setState(context, 1);
				break;
			default:
				break;
			}
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			final String notifyId = intent.getStringExtra("notification_id");
			Intent service = new Intent(context, BillingService.class);
			service.setAction("GET_PURCHASE_INFORMATION");
			service.putExtra("notification_id", notifyId);
			// BillingService logs and stops any start that arrives while an earlier request is
			// still pending, so a notification arriving then is not queued.
			context.startService(service);
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			// Pass the signed purchase data to the service for confirmation.
			final String signedData = intent.getStringExtra("inapp_signed_data");
			final String signature = intent.getStringExtra("inapp_signature");
			Intent service = new Intent(context, BillingService.class);
			service.setAction("CONFIRM_NOTIFICATIONS");
			service.putExtra("inapp_signed_data", signedData);
			service.putExtra("inapp_signature", signature);
			context.startService(service);
		} else {
			Log.w("BillingReceiver", "Unhandled intent: " + intent);
		}
	}
}
