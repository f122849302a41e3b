/* Stand-in for Google Play Services' PolylineOptions: keeps a line's points, width and colour. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private float width = 10;
	private int color = 0xff000000;

	public PolylineOptions width(float w) { width = w; return this; }
	public PolylineOptions color(int c) { color = c; return this; }
	public PolylineOptions add(LatLng p) { points.add(p); return this; }
	public List<LatLng> getPoints() { return points; }
	public float getWidth() { return width; }
	public int getColor() { return color; }
}
