/*
 * Receives location poll results, adds each fix to a capped buffer in shared preferences and
 * uploads the whole buffer to a tracking service. onReceive passes a non-null fix to
 * gravaNewLocation, which writes lastLocation and bufferLocations and then starts an UpLoadTask.
 * While status is STATUS_EM_EXECUCAO, it also broadcasts the latest fix to the app's own package.
 * On a 200 the task clears the buffer and stores the server's settings. It also restarts a static
 * inactivity timer and, while the agent is available, may store an offer and open OfferActivity.
 * On other statuses it checks for a session error, sets invalidSession and opens ExecutionActivity
 * or FrontActivity.
 */
package br.com.fenravo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.Toast;

import br.com.fenravo.util.Parameters;
import br.com.fenravo.util.WSHandler;

import com.commonsware.cwac.locpoll.LocationPollerResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationReceiver extends BroadcastReceiver {

	/**
	 * The latest upload task; each new fix starts a fresh one.
	 */
	private UpLoadTask mTask;
	private SharedPreferences pref;
	/**
	 * One editor shared by the receiver, its upload task and the timer callback; each group of
	 * writes ends with commit.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Context of the latest broadcast, kept so the upload task and the timer can start activities
	 * after onReceive has returned.
	 */
	private Context context;
	/**
	 * Static, so one countdown is shared across receiver instances; each successful upload cancels
	 * it before starting a new one.
	 */
	private static CountDownTimer availableTimer;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();
		Bundle extras = intent.getExtras();
		LocationPollerResult locationResult = new LocationPollerResult(extras);

		Location loc = locationResult.getLocation();
		
		// With no fresh fix, nothing is stored, uploaded or broadcast.
		if (loc == null) {
			locationResult.getLastKnownLocation();
		} else {
			// Runs first, so the broadcast below reads the lastLocation just committed.
			gravaNewLocation(loc);
			// se for em modo ativo
			if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_EM_EXECUCAO) { 
				// enviar broadcast com a ultima localizacao
				Intent i = new Intent();
				// The explicit package and the stopped-packages flag let the broadcast reach this
				// app's receivers even when the package is stopped.
				i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				i.setAction("br.com.fenravo.LastLocationBroadcast");
				i.setPackage(context.getPackageName());
				i.putExtra("lastLocation", pref.getString("lastLocation", ""));
				context.sendBroadcast(i);
			}
		}
	}

	synchronized private void gravaNewLocation(Location location) {
		// Local time with milliseconds and a numeric zone offset such as -0300.
		String dataStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
		// UPDATE new last location
		JSONObject jobjLast = new JSONObject();
		try {
			jobjLast.put("eventDate", dataStamp);
			jobjLast.put("provider", location.getProvider());
			jobjLast.put("time", location.getTime());
			jobjLast.put("latitude", location.getLatitude());
			jobjLast.put("longitude", location.getLongitude());
			jobjLast.put("altitude", location.getAltitude());
			jobjLast.put("speed", location.getSpeed());
			jobjLast.put("bearing", location.getBearing());
			jobjLast.put("accuracy", location.getAccuracy());
			// Battery level as a fraction from 0 to 1. An unknown level (-1) puts null, and
			// org.json then leaves the key out.
			jobjLast.put("batteryLevel", getBatteryLevel() != -1 ? getBatteryLevel() : null);
			// During execution, each fix is tagged with the id of the stored serviceOrderItem. An
			// empty or unreadable value throws here, but the fields already put stay.
			if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_EM_EXECUCAO) jobjLast.put("serviceOrderItem_id", new JSONObject(pref.getString("serviceOrderItem", "")).get("id"));
		} catch (JSONException e) { e.printStackTrace(); }
		
		// UPDATE locationList of MAX 540 itens
		JSONObject jobjAll = new JSONObject();
		try {
			// The buffer persists between broadcasts as {locationList:[...]}, and defaults to an
			// empty list.
			JSONArray jArrayBuffer = new JSONObject(pref.getString("bufferLocations", "{'locationList':[ ]}")).getJSONArray("locationList");
			// Once the limit is reached, the oldest entry (index 0) is dropped before the new one
			// is added, so the size stays at the limit.
			if (jArrayBuffer.length() >= Parameters.MAX_BUFFER_LOCATION) {
				jArrayBuffer = RemoveJSONArray(jArrayBuffer, 0);
			}
			jArrayBuffer.put(jobjLast);
			jobjAll.put("locationList", jArrayBuffer);
		} catch (JSONException e) { e.printStackTrace(); }
		
		// commit writes synchronously, so the upload task reads the updated buffer.
		editor.putString("lastLocation", (jobjLast.toString()) );
		editor.putString("bufferLocations", (jobjAll.toString()) );
		editor.commit();
		
		// Send bufferLocations to the web service
		mTask = new UpLoadTask();
		// Each fix triggers an upload of the whole buffer, not only the new fix.
		mTask.execute();
	}

	
	/////////////////////////////////
	// Level de Bateria do Android
	/////////////////////////////////

	private double getBatteryLevel() {
		// With a null receiver, this returns the sticky battery intent without registering
		// anything.
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    double scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	    double level = -1;
	    // Guards against missing extras and a zero scale; for example, level 45 on scale 100 gives
	    // 0.45.
	    if (rawlevel >= 0 && scale > 0) {
	        level = rawlevel / scale;
	    }
	    return level;
	}

	
	/////////////
	// UpLoad Task
	/////////////
	
	private class UpLoadTask extends AsyncTask<String, Void, String[]> {
		
		@Override
		protected void onPreExecute() {  }
		
		@Override
		protected String[] doInBackground(String... args) {
			// If the buffer is empty, no request is made and these empty strings give status 0 in
			// onPostExecute.
			String[] response = {"","",""};
			try {
				JSONObject jobj = new JSONObject(pref.getString("bufferLocations", "{'locationList':[ ]}"));
				if (jobj.getJSONArray("locationList").length() > 0) {
					// Adds the agent id to the payload, or 0 if none is stored.
					jobj.put("deliveryAgent_id", pref.getInt("deliveryAgent_id", 0));
					response = WSHandler.callWebService("fenravo/app/Tracking/GeoLocation/add", jobj, pref.getString("fenravoIdle", ""), pref.getString("email", ""));
				}
			} catch (JSONException e) { e.printStackTrace(); }
			return response;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// An unreadable status stays 0 and goes to the session-check branch.
			int resultStatus = 0;
			try {
				resultStatus = Integer.parseInt(result[0]); 
			} catch(NumberFormatException e) {}
			String resultBody = result[2]; 
			
			// verificar se deu erro
			if (resultStatus == 200) {
				// esvaziar o bufferLocations
				editor.putString("bufferLocations", "{'locationList':[ ]}");
				editor.commit();
				
				////////////
				// WIDGETS
				////////////
				
				// verificar se tem mensagem diferente
				String frontMessage;
				try {
					JSONObject joResultBody = new JSONObject(resultBody);
					// verificar se a frontMessage é igual a última recebida... se for nada acontece
					frontMessage = joResultBody.getString("deliveryAgentMessage");
					// An empty message is treated as missing, so the default welcome HTML is used.
					if (frontMessage == null || "".equals(frontMessage)) throw new JSONException("frontMessage vazia");
				} catch (JSONException e) { 
					frontMessage = "<body style='background:#bcbcbc;text-align:center'>Bem-vindo à plataforma <b>Rapidex!</b></body>";
					e.printStackTrace();
				}
				
				// Stores the message and restarts the front screen only when it differs from the
				// stored one; the default here is the same welcome HTML.
				if (! pref.getString("frontMessage", "<body style='background:#bcbcbc;text-align:center'>Bem-vindo à plataforma <b>Rapidex!</b></body>").equals(frontMessage)) {
					editor.putString("frontMessage", frontMessage);
					editor.commit();
					// se estiver em modo ONLINE e estiver App Front aberta
					if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_DISPONIVEL && pref.getBoolean("FrontActivityInForeground", false)) {
						// refresh na activity front
						Intent iRefresh = new Intent(context, FrontActivity.class);
						iRefresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						context.startActivity(iRefresh);
					}
				}
				
				// verificar se tem geofenceRadius
				int geofenceRadius;
				try {
					JSONObject joResultBody = new JSONObject(resultBody);
					geofenceRadius = joResultBody.getInt("geofenceRadius");
				} catch (JSONException e) { 
					// If the server omits the radius, the default is stored, replacing any earlier
					// value.
					geofenceRadius = Parameters.GEOFENCE_RADIUS_DEFAULT;
					e.printStackTrace();
				}
				editor.putInt("geofenceRadius", geofenceRadius);
				editor.commit();
				
				// verificar se tem callCenterNumber
				String callCenterNumber;
				try {
					JSONObject joResultBody = new JSONObject(resultBody);
					callCenterNumber = joResultBody.getString("callCenterNumber");
				} catch (JSONException e) { 
					// Used when the server omits callCenterNumber.
					callCenterNumber = "0215550100123";
					e.printStackTrace();
				}
				editor.putString("callCenterNumber", callCenterNumber);
				editor.commit();
				
				////////////
				// TIMEOUT
				////////////
				
				// verificar se tem deliveryAgentTimeout
				int deliveryAgentTimeout;
				try {
					JSONObject joResultBody = new JSONObject(resultBody);
					// The value is used directly as the countdown length in milliseconds below.
					deliveryAgentTimeout = joResultBody.getInt("deliveryAgentTimeout");
				} catch (JSONException e) { 
					deliveryAgentTimeout = Parameters.AVAILABILITY_TIMEOUT_DEFAULT; // 5mins
					e.printStackTrace();
				}
				editor.putInt("deliveryAgentTimeout", deliveryAgentTimeout);
				editor.commit();
				
				// verificar deliveryAgentTimeout, caso tenha passado reativar o inactiveTracking
				// cancelar timer se já existir
				if (availableTimer != null) availableTimer.cancel();
				// se o inactiveTracking estiver setado como true, setar como false
				if (pref.getBoolean("inactiveTracking", false)) {
					// A successful upload ends any inactive-tracking state, refreshes the front
					// screen if it is showing while available, and tells the user.
					editor.putBoolean("inactiveTracking", false);
					editor.commit();
					// se estiver em modo ONLINE e estiver App Front aberta
					if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_DISPONIVEL && pref.getBoolean("FrontActivityInForeground", false)) {
						// refresh na activity front
						Intent iRefresh = new Intent(context, FrontActivity.class);
						iRefresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						context.startActivity(iRefresh);
					}
					Toast.makeText(context, "Localização recuperada!", Toast.LENGTH_LONG).show();
				}
				// iniciar ou reiniciar novo timer com o deliveryAgentTimeout
				availableTimer = new CountDownTimer(pref.getInt("deliveryAgentTimeout", Parameters.AVAILABILITY_TIMEOUT_DEFAULT), 1000) {
					public void onTick(long millisUntilFinished) { }
					public void onFinish() {
						// setar o pref inactiveTracking
						editor.putBoolean("inactiveTracking", true);
						editor.commit();
						// se estiver em modo ONLINE e estiver App Front aberta
						if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_DISPONIVEL && pref.getBoolean("FrontActivityInForeground", false)) {
							// refresh na activity front
							Intent iRefresh = new Intent(context, FrontActivity.class);
							iRefresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							context.startActivity(iRefresh);
						}
					}
				};
				availableTimer.start();
				
				// verificar se tem nodeToleranceTime
				int maxWaitingTime;
				try {
					JSONObject joResultBody = new JSONObject(resultBody);
					// The server sends minutes; for example, 3 becomes 180000 ms.
					maxWaitingTime = (joResultBody.getInt("nodeToleranceTime")) * 60 * 1000;
				} catch (JSONException e) { 
					maxWaitingTime = Parameters.MAX_WAITING_TIME_DEFAULT;
					e.printStackTrace();
				}
				editor.putInt("maxWaitingTime", maxWaitingTime);
				editor.commit();
				
				///////////
				// OFFER
				///////////
				
				// se estiver em modo ONLINE
				if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_DISPONIVEL) {
					// verificar se tem uma Offer
					try {
						JSONObject joResultBody = new JSONObject(resultBody);
						// verificar se a joOffer não é vazia
						JSONObject joOffer = joResultBody.getJSONObject("offer");
						// An empty offer or serviceOrderItem is turned into an exception, so
						// nothing is stored and no screen opens.
						if (joOffer == null || "".equals(joOffer.toString()) || "{}".equals(joOffer.toString())) throw new JSONException("joOffer vazio");
						// verificar se joServiceOrderItem não é vazia
						JSONObject joServiceOrderItem = joResultBody.getJSONObject("serviceOrderItem");
						if (joServiceOrderItem == null || "".equals(joServiceOrderItem.toString()) || "{}".equals(joServiceOrderItem.toString())) throw new JSONException("joServiceOrderItem vazio");
						// salvar json da offer no sharedPref
						editor.putString("offer", (joOffer.toString()) );
						editor.putString("serviceOrderItem", (joServiceOrderItem.toString()) );
						// Status becomes STATUS_EM_OFERTA, so later uploads skip this branch until
						// status is available again.
						editor.putInt("status", Parameters.STATUS_EM_OFERTA);
						editor.commit();
						// chamar OfferActivity
						Intent iOffer = new Intent(context, OfferActivity.class);
						iOffer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(iOffer);
					} catch (JSONException e) { e.printStackTrace(); }
				}
				
			} else {
				// verificar se é uma sessão inválida
				try {
					// A body that is not JSON, or has no errorMessage, is ignored apart from the
					// stack trace.
					JSONObject jObject = new JSONObject(resultBody);
					String errorMessage = jObject.getString("errorMessage");
					// Only these two exact messages count as an invalid session; ExecutionActivity
					// opens during execution, FrontActivity otherwise.
					if ("Session does not exist".equals(errorMessage) || "Session expired".equals(errorMessage)) {
						Toast.makeText(context, "Sessão inválida! Faça novamente o login.", Toast.LENGTH_LONG).show();
						editor.putBoolean("invalidSession", true);
						editor.commit();
						// se estiver em modo ATIVO
						Intent iFront = new Intent(context, pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_EM_EXECUCAO ? ExecutionActivity.class : FrontActivity.class);
						iFront.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						context.startActivity(iFront);
					}
				} catch (JSONException e) { e.printStackTrace(); }
			}
			
		}
	} // fim do AsyncTask
	

	
	///////////////////
	// Remove item do jsonArray
	///////////////////
	
	public static JSONArray RemoveJSONArray(JSONArray jarray, int pos) {
		// Copies every element except the one at pos into a new array; a pos out of range returns
		// a full copy.
		JSONArray Njarray = new JSONArray();
		try {
			for (int i = 0; i < jarray.length(); i++) {
				if (i != pos) Njarray.put(jarray.get(i));
			}
		} catch (Exception e) { e.printStackTrace(); }
		return Njarray;
	}
	

}
