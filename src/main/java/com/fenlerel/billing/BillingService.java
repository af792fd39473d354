package com.fenlerel.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.fenlerel.msdict.viewer.catalog.RegistrationManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service created to control most of the market stuff used to get the purchase information. It is started by the
 * {@link BillingReceiver} class.
 */
public class BillingService extends Service implements ServiceConnection {

	/**
	 * Set when the connection comes up and cleared on disconnect. onDestroy unbinds only while it
	 * is non-null.
	 */
	IMarketBillingService marketService;

	@Override
	public IBinder onBind(Intent arg0) {
		// We don't support binding to this service, only starting the service.
		return null;
	}

	@Override
	public void onDestroy() {
		// Unbind from the market billing service.
		final IMarketBillingService service = marketService;
		if (service != null) {
			unbindService(this);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Let's get the remote interface for the market billing service.
		marketService = IMarketBillingService.Stub.asInterface(service);

		try {
			// Billing support is checked on every connection before the pending request is sent. A
			// non-zero code, or a missing one (read as 6), ends the service in state 1.
			Bundle checkResponse = marketService.sendBillingRequest(createRequestBundle("CHECK_BILLING_SUPPORTED"));
			if (checkResponse.getInt("RESPONSE_CODE", 6) != 0) {
				BillingState.setState(this, 1);
				// Stop the service, because we are finished.
				stopSelf();
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			BillingState.setState(this, 1);
			// Stop the service, because we have an exception!.
			stopSelf();
			return;
		}

		// Send the pending request to the Android Market.
		try {
			// request is the single pending request built in onStartCommand.
			Bundle response = marketService.sendBillingRequest(request);
			// Verify if the response was successful.
			if (response.getInt("RESPONSE_CODE", 6) != 0) {
				BillingState.showMessage(this, "TODO: sendBillingRequest() failed: " + response.getInt("RESPONSE_CODE", -1));
				Log.e("BillingService", "FAILED: response=" + response);
				BillingState.setState(this, 3);
				stopSelf();
				return;
			}

			// Everything was OK with the request.
			final String action = request.getString("BILLING_REQUEST");

			if ("REQUEST_PURCHASE".equals(action)) {
				// Get the related PendingIntent object that was sent by MarketBillingService.
				PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
				// If no listener takes the purchase intent, the state becomes 1.
				if (!BillingState.dispatchPurchase(pendingIntent)) {
					BillingState.setState(this, 1);
				}
				BillingState.showMessage(this, "TODO: Purchasing");

				stopSelf();

			} else {
				if ("CONFIRM_NOTIFICATIONS".equals(action)) {
					BillingState.showMessage(this, "TODO: CONFIRM_NOTIFICATIONS");
					BillingState.setState(this, 3);
				}
				if ("RESTORE_TRANSACTIONS".equals(action)) {
					BillingState.showMessage(this, "TODO: Restoring transactions");
				}
				// Stop the service, because we have just finished.
				stopSelf();
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			BillingState.setState(this, 1);
			// Stop the service, because we have an exception!.
			stopSelf();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The remote service disconnected; clean up.
		marketService = null;
		// Clearing request lets the next start command build a new one.
		request = null;
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only one request is handled at a time, so an intent that arrives while one is pending is
		// dropped.
		if (request != null) {
			Log
					.e("BillingService", "OPS! Already started. action= " + intent.getAction());
			stopSelf(startId);
		} else {
			// buildRequest returns null for unknown actions and for confirmations with nothing to
			// confirm. That ends in state 3 without binding.
			request = buildRequest(intent.getAction(), intent.getExtras());
			if (request == null)
			{
				BillingState.setState(this, 3);
				stopSelf();
			} else {
				bindMarketService();
			}
		}
		// Not sticky, so a killed service is not restarted without an intent.
		return START_NOT_STICKY;
	}

	Bundle request;

	void bindMarketService() {
		// State 0 is set before binding and lasts until a response or failure changes it.
		BillingState.setState(this, 0);
		try {
			// The explicit package limits the bind to that app's billing service. A false return
			// means it cannot be bound, which gives state 1.
			if (!bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, BIND_AUTO_CREATE)) {
				BillingState.setState(this, 1);
				stopSelf();
			}
		} catch (SecurityException e) {
			// A refused bind also gives state 1.
			Log.e("BillingService", "Security exception: " + e);
			BillingState.setState(this, 1);
		}
	}

	private static final SecureRandom random = new SecureRandom();
	/**
	 * Nonces live for the life of the process and are never removed. verifyPurchases ignores
	 * signed data whose nonce is not in this set.
	 */
	private static HashSet<Long> nonces = new HashSet<Long>();

	public static boolean isNonceKnown(long nonce) {
		return nonces.contains(nonce);
	}

	public static long generateNonce() {
		final Long nonce = Long.valueOf(random.nextLong());
		nonces.add(nonce);
		return nonce;
	}

	/**
	 * Creates the common part of a billing request.
	 *
	 * @param command
	 *            the BILLING_REQUEST value.
	 */
	protected Bundle createRequestBundle(String command) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", command);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", this.getPackageName());
		return request;
	}

	protected Bundle buildRequest(String action, Bundle requestData) {
		Bundle request = null;

		if ("REQUEST_PURCHASE".equals(action)) {
			request = createRequestBundle(action);

			// A purchase request always asks for this one item, whatever the intent carries.
			final String productId = "ad.free.content";
			request.putString("ITEM_ID", productId);
			request.putString("ITEM_TYPE", "inapp");
		} else {
			if ("RESTORE_TRANSACTIONS".equals(action)) {
				request = createRequestBundle(action);
				// The nonce is checked again when the signed response comes back.
				request.putLong("NONCE", generateNonce());
			} else {
				if ("GET_PURCHASE_INFORMATION".equals(action)) {
					final String notifyId = requestData.getString("notification_id");
					request = createRequestBundle(action);
					request.putLong("NONCE", generateNonce());
					request.putStringArray("NOTIFY_IDS", new String[] { notifyId });
				} else {
					if ("CONFIRM_NOTIFICATIONS".equals(action)) {
						final String signedData = requestData.getString("inapp_signed_data");
						final String signature = requestData.getString("inapp_signature");

						// A null result leaves request null, so nothing is confirmed. This happens
						// for an unknown nonce, bad JSON or no ids.
						final String[] notificationIds = verifyPurchases(signedData, signature);
						if (notificationIds != null) {
							request = createRequestBundle(action);
							request.putStringArray("NOTIFY_IDS", notificationIds);
						}
					} else {
						Log.e("BillingService", "Unhandled BILLING_REQUEST: " + action);
					}
				}
			}
		}

		return request;
	}

	/**
	 * Parses the signed order data and updates the registration of the ad free item.
	 *
	 * @param signedData
	 *            the original JSON data received from the Market that contains the order information.
	 * @param signature
	 *            the signature sent along with the signed data.
	 * @return an array containing the notification IDs that can then be used for confirmation.
	 */
	String[] verifyPurchases(String signedData, String signature) {
		ArrayList<String> notifyList = new ArrayList<String>();
		try {
			JSONObject jObject = new JSONObject(signedData);

			final long nonce = jObject.getLong("nonce");
			// Data with a nonce this process did not generate is ignored, with no change to any
			// feature.
			if (!isNonceKnown(nonce))
				return null;

			JSONArray jArray = jObject.optJSONArray("orders");
			// A missing orders array counts as zero orders.
			int numTransactions = jArray != null ? jArray.length() : 0;
			for (int i = 0; i < numTransactions; i++) {
				JSONObject jElement = jArray.getJSONObject(i);

				String notifyId = jElement.optString("notificationId");
				if (notifyId != null) {
					notifyList.add(notifyId);
				}

				// getString throws on a missing field, which ends the loop. Ids collected before
				// that point are still returned.
				String productId = jElement.getString("productId");
				if ("ad.free.content".equals(productId)) {
					String packageName = jElement.getString("packageName");
					if (getPackageName().equals(packageName)) {
						RegistrationManager registration = RegistrationManager.getInstance(this);
						int purchaseState = jElement.getInt("purchaseState");
						// Purchase state 0 enables the feature, and any other value disables it,
						// so later orders override earlier ones.
						if (purchaseState == 0) {
							registration.enableFeature(1234, 5678);
						} else {
							registration.disableFeature(1234, 5678);
						}
					} // if
				} // if
			} // for

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An empty list becomes null, so the caller sends no confirmation.
		if (notifyList.size() == 0)
			return null;
		String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
		return notifyIds;
	}

}
