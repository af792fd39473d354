/*
 * Reports whether the device has a connected active network; no connectivity service, or no active
 * network at all, both count as offline.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static boolean isOnline(Context context)
	{
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null)
			return false;
		NetworkInfo info = conn.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
