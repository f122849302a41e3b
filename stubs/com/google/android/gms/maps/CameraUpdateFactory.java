/* Stand-in for Google Play Services' CameraUpdateFactory: builds the CameraUpdates the app uses. Fitting bounds centres them and keeps the zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng p) { return new CameraUpdate(p, null, null, 0); }
	public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(null, zoom, null, 0); }
	public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) { return new CameraUpdate(b.getCenter(), null, b, padding); }
}
