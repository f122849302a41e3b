/* Stand-in for Google Play Services' BitmapDescriptorFactory: icons by drawable resource id; nothing is decoded. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int id) { return new BitmapDescriptor(id); }
}
