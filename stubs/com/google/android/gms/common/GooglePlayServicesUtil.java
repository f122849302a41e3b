/* Stand-in for Google Play Services' GooglePlayServicesUtil: the services are always reported present; the error dialog only says they are missing. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; }

	/** Any failure counts as fixable by installing the services, which is what the dialog asks. */
	public static boolean isUserRecoverableError(int code) { return code != ConnectionResult.SUCCESS; }

	/**
	 * The code and requestCode are ignored here, while the real dialog fits its text to the code
	 * and its button starts the fix.
	 */
	public static Dialog getErrorDialog(int code, Activity a, int requestCode) {
		return new AlertDialog.Builder(a).setTitle("Google Play Services")
				.setMessage("O Google Play Services não está instalado neste aparelho.")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
