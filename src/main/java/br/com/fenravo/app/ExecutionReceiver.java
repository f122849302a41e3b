/*
 * Tracks, during a service execution, whether the device has entered or left each stop's geofence.
 * onReceive reads the fix from the "lastLocation" extra. It passes the fix to checkGeoFences only
 * when the fix is accurate enough. checkGeoFences moves each node from never reached to inside to
 * already reached, reports each move to the server through GeoFenceTask, and starts or cancels the
 * shared waiting timer. It then shows the done buttons for the first unfinished node the device is
 * inside. The receiving context must be an ExecutionActivity, because its order, views and
 * listener class are used directly.
 */
package br.com.fenravo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import br.com.fenravo.bean.Node;
import br.com.fenravo.bean.OS;
import br.com.fenravo.util.GeoFenceHandler;
import br.com.fenravo.util.Parameters;
import br.com.fenravo.util.WSHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutionReceiver extends BroadcastReceiver {

	private Context context;
	private SharedPreferences pref;
	private OS osInExecution;

	/**
	 * Static, so one countdown is shared by all receiver instances; starting a new one cancels the
	 * previous one before replacing it.
	 */
	private static CountDownTimer waitingTime = null;

	private Button bNodeDone, bNodeWaitingTime, bNodeDone2;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		pref = PreferenceManager.getDefaultSharedPreferences(context);

		osInExecution = ((ExecutionActivity) context).getOs();

		bNodeDone = (Button) ((ExecutionActivity) context).findViewById(R.id.bNodeDone);
		bNodeWaitingTime = (Button) ((ExecutionActivity) context).findViewById(R.id.bNodeWaitingTime);

		Double accuracy = null;

		// The fix arrives as a JSON string. If it cannot be parsed or has no "accuracy" field,
		// accuracy stays null and the fix is dropped below.
		try {
			JSONObject jObj = new JSONObject(intent.getStringExtra("lastLocation"));
			accuracy = jObj.getDouble("accuracy");

			Log.d("0i0i", "provider: " + jObj.getString("provider"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d("0i0i", "accuracy: " + accuracy);

		// Only fixes with accuracy strictly below 50 are used: 32.0 passes, 50.0 and null do not.
		if (accuracy != null && accuracy < 50) {
			Log.d("0i0i", "accuracy OK");
			checkGeoFences(intent.getStringExtra("lastLocation"));
		} else {
			Log.d("0i0i", "accuracy FAIL");
		}
	}

	private void checkGeoFences(String lastLoc) {
		// Nodes are checked in list order against the "geofenceRadius" preference, which falls
		// back to a default from Parameters.
		for (Node n : osInExecution.getNodeList()) {
			if (n.getGeofenceStatus() == Node.GEOFENCE_NEVER_REACHED) {
				if (GeoFenceHandler.isInside(lastLoc, n.getLatlng(), pref.getInt("geofenceRadius", Parameters.GEOFENCE_RADIUS_DEFAULT))) {
					// On a round trip the last node is only entered after the first one was already left
					if (
					n.getSeq() != osInExecution.getNodeList().get(osInExecution.getNodeList().size() - 1).getSeq()
							|| !osInExecution.isIdaVolta() || osInExecution.getNodeList().get(0).getGeofenceStatus() == Node.GEOFENCE_ALREADY_REACHED) {
						// Entering restarts the waiting countdown and reports the node id without
						// the leaving marker. On a round trip, arriving at the last stop while the
						// first is not yet already reached leaves it never reached, so it is
						// tested again on the next fix.
						n.setGeofenceStatus(Node.GEOFENCE_INSIDE);
						startWaitingTime(true);

						new GeoFenceTask().execute("" + n.getNodeId(), null);
					}
				}
			} else if (n.getGeofenceStatus() == Node.GEOFENCE_INSIDE) {
				if (!GeoFenceHandler.isInside(lastLoc, n.getLatlng(), pref.getInt("geofenceRadius", Parameters.GEOFENCE_RADIUS_DEFAULT))) {
					// Leaving cancels the countdown, reports the node with the leaving marker and
					// hides the activity's done buttons.
					n.setGeofenceStatus(Node.GEOFENCE_ALREADY_REACHED);
					startWaitingTime(false);

					new GeoFenceTask().execute("" + n.getNodeId(), "leaving");

					bNodeDone.setVisibility(View.GONE);
					bNodeWaitingTime.setVisibility(View.GONE);

					// Stop 0 uses the activity's own bNodeDone2. Any other stop finds its
					// container through a resource id built from its sequence, so seq 3 resolves
					// "execStop3", and then takes the bNodeDone2 inside that container.
					if (n.getSeq() == 0) {
						bNodeDone2 = (Button) ((ExecutionActivity) context).findViewById(R.id.bNodeDone2);
					} else {
						View execStop = ((ExecutionActivity) context).findViewById(context.getResources().getIdentifier(
								"execStop" + n.getSeq(), "id", context.getPackageName()));
						bNodeDone2 = (Button) execStop.findViewById(R.id.bNodeDone2);
					}

					bNodeDone2.setVisibility(View.GONE);
				}
			}
		}

		// Second pass: only the first node that is unfinished, inside its fence and not last in
		// the list gets the done buttons. Both buttons are tagged with its sequence so the click
		// handlers know which stop is meant.
		for (Node n : osInExecution.getNodeList()) {
			if (!n.isDone() && n.getGeofenceStatus() == Node.GEOFENCE_INSIDE
					&& n.getSeq() != osInExecution.getNodeList().get(osInExecution.getNodeList().size() - 1).getSeq()) {

				bNodeDone.setVisibility(View.VISIBLE);
				bNodeDone.setTag(n.getSeq());

				if (n.getSeq() == 0) {
					bNodeDone2 = (Button) ((ExecutionActivity) context).findViewById(R.id.bNodeDone2);
				} else {
					View execStop = ((ExecutionActivity) context).findViewById(context.getResources().getIdentifier(
							"execStop" + n.getSeq(), "id", context.getPackageName()));
					bNodeDone2 = (Button) execStop.findViewById(R.id.bNodeDone2);
				}

				bNodeDone2.setVisibility(View.VISIBLE);
				bNodeDone2.setTag(n.getSeq());
				bNodeDone2.setOnClickListener(((ExecutionActivity) context).new NodeDone2OnClickListener());

				break;

			}
		}
	}

	public void startWaitingTime(boolean start) {

		// A true start replaces any running countdown with a fresh one. A false start cancels the
		// countdown and clears the field.
		if (start) {
			if (waitingTime != null) {
				waitingTime.cancel();
			}

			// The duration is the "maxWaitingTime" preference plus a fixed margin, in milliseconds
			// as CountDownTimer takes them. The one-second tick does nothing; only onFinish acts,
			// flagging on the activity that the wait limit was reached.
			waitingTime = new CountDownTimer(pref.getInt("maxWaitingTime", Parameters.MAX_WAITING_TIME_DEFAULT) + Parameters.WAITING_TIME_MARGIN_DEFAULT, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					((ExecutionActivity) context).setWaitingTimeReached(true);


					Log.d("0i0i", "WaitingTime estourado!");
				}
			};

			waitingTime.start();
		} else {
			if (waitingTime != null) {
				waitingTime.cancel();
			}
			waitingTime = null;
		}

	}

	/**
	 * Runs off the main thread. params[0] is the node id as text, and a non-null params[1] marks a
	 * departure, which is sent as a "leaving" field. The request carries the values stored under
	 * "fenravoIdle" and "email", and the reply is not used.
	 */
	private class GeoFenceTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String[] doInBackground(String... params) {
			JSONObject jobj = new JSONObject();

			try {
				jobj.put("serviceOrderItemNodeId", Long.parseLong(params[0]));

				if (params[1] != null) {
					jobj.put("leaving", 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return WSHandler.callWebService("fenravo/app/Messaging/reportNearNode", jobj, pref.getString("fenravoIdle",
					""), pref.getString("email", ""));
		}

		@Override
		protected void onPostExecute(String[] result) {
		}

	}
}
