/* Stand-in for Google Play Services' CameraUpdate: what a camera move asks for; null fields stay as they are. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
	public final LatLng target;
	public final Float zoom;
	public final LatLngBounds bounds;
	public final int padding;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.target = target; this.zoom = zoom; this.bounds = bounds; this.padding = padding;
	}
}
