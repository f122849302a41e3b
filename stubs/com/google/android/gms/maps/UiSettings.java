/* Stand-in for Google Play Services' UiSettings: keeps the one setting the app changes. */
package com.google.android.gms.maps;

public class UiSettings {
	private boolean myLocationButton = true;

	public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
	public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
