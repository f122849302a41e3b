/* Stand-in for CommonsWare's cwac-locpoll LocationPollerResult: the fix (or, failing one, the last known location) kept in the Bundle it wraps. */
package com.commonsware.cwac.locpoll;

import android.location.Location;
import android.os.Bundle;

public class LocationPollerResult {
	private static final String LOCATION = "locpoll.location", LAST = "locpoll.lastKnown";
	private final Bundle b;

	public LocationPollerResult(Bundle b) { this.b = b != null ? b : new Bundle(); }

	/** The fix of this poll, or null when none came in time. */
	public Location getLocation() { return b.getParcelable(LOCATION); }
	public void setLocation(Location l) { b.putParcelable(LOCATION, l); }
	/** Set only when the poll got no fix: the provider's last known location, or null. */
	public Location getLastKnownLocation() { return b.getParcelable(LAST); }
	public void setLastKnownLocation(Location l) { b.putParcelable(LAST, l); }
}
