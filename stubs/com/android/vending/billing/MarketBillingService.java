/*
 * Stand-in for the Android Market's in-app billing service (API version 1), the host program an app reaches by
 * binding "com.android.vending.billing.MarketBillingService.BIND". The Market is not here, and its user never pays:
 * billing is supported, a restore finds no orders, and a purchase request gets its PendingIntent and then the
 * user's cancel. Only a test's own call to setPaid(true) makes the user pay; then the purchase is notified
 * (IN_APP_NOTIFY), its order is reported on GET_PURCHASE_INFORMATION and kept for later restores.
 * Answers that the Market gives later are broadcasts to the requesting package, as the Market sends them; the
 * order data is not signed (the stand-in has no Market key).
 *
 * A host binds it in place of the Market, e.g. under Robolectric:
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *       new Intent("com.android.vending.billing.MarketBillingService.BIND"),
 *       new ComponentName("com.android.vending", MarketBillingService.class.getName()),
 *       new MarketBillingService(app));
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ERROR = 6;
	private static final int PURCHASED = 0;

	private final Context context;
	private boolean paid;
	// the orders the user has paid for, as the Market reports them
	private final JSONArray orders = new JSONArray();

	public MarketBillingService(Context context) {
		this.context = context;
	}

	/**
	 * Makes the user pay for the items asked for from now on. Only tests call this.
	 */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		final String action = request.getString("BILLING_REQUEST");
		final String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		int responseCode = RESULT_OK;
		try {
			if ("CHECK_BILLING_SUPPORTED".equals(action)) {
				// billing is supported
			} else if ("REQUEST_PURCHASE".equals(action)) {
				final String itemId = request.getString("ITEM_ID");
				// The Market's checkout screen is not here; the user's answer comes as a broadcast.
				Intent checkout = new Intent("com.android.vending.billing.CHECKOUT");
				checkout.putExtra("ITEM_ID", itemId);
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, checkout, 0));
				if (paid) {
					final String notificationId = String.valueOf(orders.length() + 1);
					JSONObject order = new JSONObject();
					order.put("notificationId", notificationId);
					order.put("productId", itemId);
					order.put("packageName", packageName);
					order.put("purchaseState", PURCHASED);
					orders.put(order);
					sendResponseCode(packageName, RESULT_OK);
					Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
					notify.putExtra("notification_id", notificationId);
					send(packageName, notify);
				} else {
					sendResponseCode(packageName, RESULT_USER_CANCELED);
				}
			} else if ("RESTORE_TRANSACTIONS".equals(action)) {
				sendResponseCode(packageName, RESULT_OK);
				sendPurchaseState(packageName, request.getLong("NONCE"), null);
			} else if ("GET_PURCHASE_INFORMATION".equals(action)) {
				sendResponseCode(packageName, RESULT_OK);
				sendPurchaseState(packageName, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
			} else if ("CONFIRM_NOTIFICATIONS".equals(action)) {
				// The stand-in notifies each purchase once, so there is nothing left to stop.
				sendResponseCode(packageName, RESULT_OK);
			} else {
				responseCode = RESULT_DEVELOPER_ERROR;
			}
		} catch (JSONException e) {
			responseCode = RESULT_ERROR;
		}
		response.putInt("RESPONSE_CODE", responseCode);
		return response;
	}

	/**
	 * Broadcasts the orders of a package (those with the given notification ids, or all of them) with the nonce
	 * of the request.
	 */
	private void sendPurchaseState(String packageName, long nonce, String[] notifyIds) throws JSONException {
		List<String> ids = notifyIds != null ? Arrays.asList(notifyIds) : null;
		JSONArray found = new JSONArray();
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			if (packageName.equals(order.getString("packageName"))
					&& (ids == null || ids.contains(order.getString("notificationId"))))
				found.put(order);
		}
		JSONObject data = new JSONObject();
		data.put("nonce", nonce);
		data.put("orders", found);
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.putExtra("inapp_signed_data", data.toString());
		send(packageName, intent);
	}

	private void sendResponseCode(String packageName, int responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("response_code", responseCode);
		send(packageName, intent);
	}

	private void send(String packageName, Intent intent) {
		intent.setPackage(packageName);
		context.sendBroadcast(intent);
	}
}
