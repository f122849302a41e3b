/* Stand-in for Google Play Services' MarkerOptions: keeps what a marker is given. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng position;
	private String title, snippet;
	private float u = 0.5f, v = 1; // bottom centre unless anchored elsewhere
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng p) { position = p; return this; }
	public MarkerOptions title(String t) { title = t; return this; }
	public MarkerOptions snippet(String s) { snippet = s; return this; }
	public MarkerOptions anchor(float u, float v) { this.u = u; this.v = v; return this; }
	public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	public float getAnchorU() { return u; }
	public float getAnchorV() { return v; }
	public BitmapDescriptor getIcon() { return icon; }
}
