/*
 * Stand-in for Google Play services' connection result codes (com.google.android.gms.common.ConnectionResult),
 * which are served by no registry here: just the codes the app tells apart.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int DATE_INVALID = 12;
}
