/*
 * Answers one geofence question for a stored location string; any JSON problem counts as outside.
 */
package br.com.fenravo.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceHandler {

	/**
	 * Diz se a localização guardada em lastLocation (JSON com latitude e longitude) está a no
	 * máximo radius metros do centro.
	 */
	public static boolean isInside(String lastLocation, LatLng centro, int radius){
		try {
			JSONObject jObj = new JSONObject(lastLocation);
			float[] distancia = new float[1];
			Location.distanceBetween(jObj.getDouble("latitude"), jObj.getDouble("longitude"), centro.latitude, centro.longitude, distancia);
			// The comparison is inclusive: the centre itself with radius 0, or a point exactly
			// radius metres away, counts as inside.
			return distancia[0] <= radius;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

}
