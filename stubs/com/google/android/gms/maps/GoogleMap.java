/* Stand-in for Google Play Services' GoogleMap: keeps the markers, polylines, camera and settings it is given. Nothing is drawn. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final UiSettings ui = new UiSettings();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final Handler h = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener listener;
	private boolean myLocation;

	public void setMyLocationEnabled(boolean b) { myLocation = b; }
	public boolean isMyLocationEnabled() { return myLocation; }
	public UiSettings getUiSettings() { return ui; }
	/**
	 * The real addMarker returns a Marker, while this one returns nothing.
	 */
	public void addMarker(MarkerOptions o) { markers.add(o); }
	public List<MarkerOptions> getMarkers() { return markers; }
	public void addPolyline(PolylineOptions o) { polylines.add(o); }
	public List<PolylineOptions> getPolylines() { return polylines; }
	public CameraPosition getCameraPosition() { return camera; }
	public void setOnCameraChangeListener(OnCameraChangeListener l) { listener = l; }

	/** Applies the update, then tells the listener of the time the post runs (later, as a listener may move the camera itself). */
	public void moveCamera(CameraUpdate u) {
		// Bounds and padding are never read, so a bounds update only recentres, while the real map
		// also zooms to fit the box.
		camera = new CameraPosition(u.target != null ? u.target : camera.target, u.zoom != null ? u.zoom : camera.zoom);
		h.post(new Runnable() {
			public void run() { if (listener != null) listener.onCameraChange(camera); }
		});
	}
}
