/* Stand-in for Google Play Services' LatLngBounds: the box between two corners; the Builder takes the min/max of the points given (no antimeridian wrap). */
package com.google.android.gms.maps.model;

public class LatLngBounds {
	public final LatLng southwest, northeast;

	/**
	 * Nothing is checked here, while the real constructor rejects a southwest latitude above the
	 * northeast one.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) { this.southwest = southwest; this.northeast = northeast; }

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public static class Builder {
		private double s = Double.POSITIVE_INFINITY, w = s, n = Double.NEGATIVE_INFINITY, e = n;

		public Builder include(LatLng p) {
			s = Math.min(s, p.latitude); n = Math.max(n, p.latitude);
			w = Math.min(w, p.longitude); e = Math.max(e, p.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (s > n) throw new IllegalStateException("no points included");
			return new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
		}
	}
}
