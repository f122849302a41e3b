/* Stand-in for CommonsWare's cwac-locpoll LocationPollerParameter: reads and writes the poll settings in the Bundle it wraps. */
package com.commonsware.cwac.locpoll;

import android.content.Intent;
import android.os.Bundle;

public class LocationPollerParameter {
	private static final String INTENT = "locpoll.intent", PROVIDERS = "locpoll.providers", TIMEOUT = "locpoll.timeout";
	private final Bundle b;

	public LocationPollerParameter(Bundle b) { this.b = b; }

	public Intent getIntentToBroadcastOnCompletion() { return b.getParcelable(INTENT); }
	public void setIntentToBroadcastOnCompletion(Intent i) { b.putParcelable(INTENT, i); }
	public String[] getProviders() { return b.getStringArray(PROVIDERS); }
	public void setProviders(String[] p) { b.putStringArray(PROVIDERS, p); }
	/** Milliseconds to wait for a fix; 2 minutes when unset. */
	public long getTimeout() { return b.getLong(TIMEOUT, 120000); }
	public void setTimeout(long ms) { b.putLong(TIMEOUT, ms); }
}
