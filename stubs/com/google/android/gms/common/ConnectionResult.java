/* Stand-in for Google Play Services' ConnectionResult: only the status code the app compares against. */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
