/* Stand-in for Google Play Services' LatLng: a latitude/longitude pair in degrees. */
package com.google.android.gms.maps.model;

public class LatLng {
	public final double latitude, longitude;

	/**
	 * Values are kept as given, while the real LatLng clamps latitude to ±90 and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && Double.compare(latitude, ((LatLng) o).latitude) == 0
				&& Double.compare(longitude, ((LatLng) o).longitude) == 0;
	}

	@Override
	public int hashCode() {
		long b = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
		return (int) (b ^ b >>> 32);
	}

	@Override
	public String toString() { return "(" + latitude + ", " + longitude + ")"; }
}
