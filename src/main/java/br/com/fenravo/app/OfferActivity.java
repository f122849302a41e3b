/*
 * Shows one delivery offer read from shared preferences, counts down the time left to answer, and
 * lets the agent accept or reject it by posting the answer to a web service. The countdown timer,
 * the two button handlers and the two AsyncTasks share the preferences editor, the parsed offer
 * and the retry counter, and each path ends by writing a new "status" and finishing. Accelerometer
 * samples kept in three 15-entry windows hide the buttons while the phone moves. onCreate must set
 * up the sensor manager before onResume registers with it.
 */
package br.com.fenravo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.fenravo.bean.OS;
import br.com.fenravo.util.Parameters;
import br.com.fenravo.util.TodayOffersHandler;
import br.com.fenravo.util.WSHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferActivity extends Activity implements SensorEventListener{
	
	private Context context;
	private Button bRecusar;
	private Button bAceitar;
	private TextView tOrigem;
	private TextView tPara;
	private TextView tDistancia;
	private TextView tValor;
	private TextView tTimer;
	private TextView tNrStop;
	
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	/**
	 * Sliding windows of the last 15 readings per axis, oldest at index 0, compared pairwise in
	 * onSensorChanged.
	 */
	private ArrayList<Float> mLastX;
	private ArrayList<Float> mLastY;
	private ArrayList<Float> mLastZ;
	/**
	 * Threshold for a jump between consecutive readings, switched between two Parameters constants
	 * so that entering and leaving the moving state use different limits.
	 */
	private float accNoise;
	
	private ProgressDialog pDialog;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private OS offer;
	private CountDownTimer timer;
	/**
	 * Counts consecutive failed accept calls and is reset on success or when the limit is reached.
	 */
	private int acceptTries;
	
	/**
	 * True while the buttons are hidden because of movement; it decides which threshold accNoise
	 * holds.
	 */
	private boolean movement;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer);
		// Must run first: it binds the views and sets context, which the stop loop below uses.
		init();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		TodayOffersHandler.clearOld(this);
		// Both JSON strings default to "{}"; the first node is shown as origin and the last as
		// destination, so an empty node list would make get(0) throw.
		offer = new OS(pref.getString("offer", "{}"), pref.getString("serviceOrderItem", "{}"));
		
		tOrigem.setText(offer.getNodeList().get(0).getStreet()+"\n"
				+offer.getNodeList().get(0).getNeighborhood()+"\n"
				+offer.getNodeList().get(0).getCity());
		tPara.setText(offer.getNodeList().get(offer.getNodeList().size()-1).getStreet()+"\n"
				+offer.getNodeList().get(offer.getNodeList().size()-1).getNeighborhood()+"\n"
				+offer.getNodeList().get(offer.getNodeList().size()-1).getCity());
		tDistancia.setText(offer.getDistanceFriendly());
		tValor.setText(offer.getOfferValueForDeliveryAgent());
		
		// Nodes between the first and the last are stops: with 4 nodes, i runs 1 to 2, ivStop1 and
		// ivStop2 are shown, nParadas is 2 and the plural text is used.
		if(offer.getNodeList().size() > 2){
			int nParadas = 0;
			String bairros = "";
			for(int i=1; i < offer.getNodeList().size()-1; i++){
				findViewById(context.getResources().getIdentifier("ivStop"+i, "id", context.getPackageName())).setVisibility(View.VISIBLE);
				nParadas++;
				bairros += offer.getNodeList().get(i).getNeighborhood()+"\n";
			}
			if(nParadas == 1)
				tNrStop.setText(nParadas+" parada no meio do trajeto\n"+bairros);
			else
				tNrStop.setText(nParadas+" paradas no meio do trajeto\n"+bairros);
			findViewById(R.id.tNrStop).setVisibility(View.VISIBLE);
		}
		
		timer = new CountDownTimer(offer.getOfferTimeToResponse(), 1000){
	            public void onTick(long millisUntilFinished){
	               tTimer.setText((millisUntilFinished/1000)+" segundos");
	               // Replays the alert when the whole seconds left are a multiple of 14; with 60
	               // seconds that is at 56, 42, 28 and 14.
	               if((millisUntilFinished/1000)%14 == 0){
	            	   offerAlert();
	               }
	            }
	            // Unanswered in time: the agent is marked available again and the offer is
	            // recorded as a timeout.
	            public void onFinish(){
	               editor.putInt("status", Parameters.STATUS_DISPONIVEL);
	               editor.commit();
	               TodayOffersHandler.add(TodayOffersHandler.OFFER_TIMEOUT, offer, OfferActivity.this);
	               finish();
	            }
	         };
	    timer.start();
		
		
		bRecusar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reject call is not awaited; its onPostExecute ignores the result, and
				// onDestroy stops the timer after finish.
				new OfferRejectTask().execute();
				editor.putInt("status", Parameters.STATUS_DISPONIVEL);
	            editor.commit();
		        TodayOffersHandler.add(TodayOffersHandler.OFFER_REJECTED, offer, OfferActivity.this);
				finish();
			}
		});
		bAceitar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopped first so onFinish cannot record a timeout while the accept request is
				// running or being retried.
				timer.cancel();
				new OfferAcceptTask().execute();
			}
		});
		
		// First alert plays at once; later ones come from onTick.
		offerAlert();
		accSetup();
	}
	
	private void offerAlert(){
		// A new player per alert, released in its completion callback so repeated alerts do not
		// pile up players.
		MediaPlayer mp = MediaPlayer.create(this, R.raw.offeralert);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
        vibrate();
	}
	
	private void accSetup() {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL); 
		
		mLastX = new ArrayList<Float>();
		mLastY = new ArrayList<Float>();
		mLastZ = new ArrayList<Float>();
		
		// Zero-filled so remove(0) always has an element and every window stays at 15 entries.
		for(int i = 0; i < 15; i++){
			mLastX.add((float)0.0);
			mLastY.add((float)0.0);
			mLastZ.add((float)0.0);
		}
		
		accNoise = Parameters.ACC_SENSIBILITY_FOR_MOVEMENT;
		
		movement = false;
	}

	private void init(){
		context = this;
		bRecusar = (Button) findViewById(R.id.bRecusar);
		bAceitar = (Button) findViewById(R.id.bAceitar);
		tTimer = (TextView) findViewById(R.id.tTimer);
		tOrigem = (TextView) findViewById(R.id.tOrigem);
		tPara = (TextView) findViewById(R.id.tPara);
		tNrStop = (TextView) findViewById(R.id.tNrStop);
		tDistancia = (TextView) findViewById(R.id.tDistancia);
		tValor = (TextView) findViewById(R.id.tValor);
		
		acceptTries = 0;
	}
	
	private void showAlertDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putInt("status", Parameters.STATUS_DISPONIVEL);
						editor.commit();
						finish();
					}
				});
		AlertDialog aDialog = builder.create();
		aDialog.show();
	}
	
	/**
	 * Called after a failed accept: with a limit of 3, the first two failures retry and the third
	 * resets the counter and shows a dialog whose Ok button marks the agent available and closes.
	 */
	public void acceptTriesHandler(){
		acceptTries++;
		if(acceptTries < Parameters.OFFER_ACCEPT_MAX_TRIES)
			new OfferAcceptTask().execute();
		else{
			acceptTries = 0;
			showAlertDialog("A conexão falhou!", "A OS não foi aberta.");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Back is swallowed, so the screen closes only through the buttons, the timeout or the failure
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		return;
	} 
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(timer != null){
		timer.cancel();
		timer = null;		
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Depends on accSetup having filled mSensorManager and mAccelerometer in onCreate; onPause
		// unregisters.
		mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this); 
	}
	
	private class OfferAcceptTask extends AsyncTask<String, Void, String[]>{
		@Override
		protected void onPreExecute(){
			// Kept in a field so onPostExecute can dismiss it.
			pDialog = ProgressDialog.show(context, "Aguarde", "Carregando...");
		}
		@Override
		protected String[] doInBackground(String... params){
			String[] response = null;
			JSONObject jobj = new JSONObject();
			try{
				jobj.put("response", true);
				jobj.put("offer_id", offer.getOfferId());
				// The agent id defaults to 0 when it is not stored.
				jobj.put("deliveryAgent_id", pref.getInt("deliveryAgent_id", 0));
				
				// The first element of the returned array is parsed as the status code in
				// onPostExecute.
				response = WSHandler.callWebService("fenravo/app/ServiceOrder/DeliveryServiceOrder/Offer/response", jobj, pref.getString("fenravoIdle", ""), pref.getString("email", ""));
    		}catch(JSONException e){e.printStackTrace();}
			return response;
		}
		@Override
		protected void onPostExecute(String[] result){
			pDialog.dismiss();
			// Stays 0 when result[0] is not a number, which falls into the retry branch.
			int resultStatus = 0;
			try{
			resultStatus = Integer.parseInt(result[0]);
			}catch(NumberFormatException e){}
			// On 200 the offer becomes the running order: status, accepted item id and accept time
			// are stored before ExecutionActivity starts.
			if(resultStatus == 200){
				acceptTries = 0;
				editor.putInt("status", Parameters.STATUS_EM_EXECUCAO);
				editor.putInt("acceptTimeId", offer.getItemId());
				editor.putLong("acceptTime", System.currentTimeMillis());
				editor.commit();
				TodayOffersHandler.add(TodayOffersHandler.OFFER_ACCEPTED, offer, OfferActivity.this);
				Intent i = new Intent(context, ExecutionActivity.class);
				startActivity(i);
				finish();
			}else{
				acceptTriesHandler();
			}
		}
	}
	
	private class OfferRejectTask extends AsyncTask<String, Void, String[]>{
		@Override
		protected void onPreExecute(){
		}
		@Override
		protected String[] doInBackground(String... params){
			String[] response = null;
			JSONObject jobj = new JSONObject();
			try{
				// Same endpoint and payload as accept, with response false.
				jobj.put("response", false);
				jobj.put("offer_id", offer.getOfferId());
				jobj.put("deliveryAgent_id", pref.getInt("deliveryAgent_id", 0));
				
				response = WSHandler.callWebService("fenravo/app/ServiceOrder/DeliveryServiceOrder/Offer/response", jobj, pref.getString("fenravoIdle", ""), pref.getString("email", ""));
    		}catch(JSONException e){e.printStackTrace();}
			return response; 
		}
		@Override
		protected void onPostExecute(String[] result){}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		
		// Drops the oldest reading and appends the newest, keeping the window size fixed.
		mLastX.remove(0);
		mLastX.add(x);
		mLastY.remove(0);
		mLastY.add(y);
		mLastZ.remove(0);
		mLastZ.add(z);
		
		// Buttons are shown by default; each axis loop then hides them on the first consecutive
		// pair whose difference is at least accNoise, e.g. with a 0.5 threshold readings 9.8 then
		// 10.4 differ by 0.6 and hide them.
		findViewById(R.id.layoutBotoes).setVisibility(View.VISIBLE);
		findViewById(R.id.tMovimento).setVisibility(View.GONE);
		for(int i=mLastX.size()-1; i > 0; i--){
			float deltaX = Math.abs(mLastX.get(i) - mLastX.get(i-1));
			if( deltaX < accNoise ){} else{
				findViewById(R.id.layoutBotoes).setVisibility(View.GONE);
				findViewById(R.id.tMovimento).setVisibility(View.VISIBLE);
				break;
			}
		}
		for(int i=mLastY.size()-1; i > 0; i--){
			float deltaY = Math.abs(mLastY.get(i) - mLastY.get(i-1));
			if( deltaY < accNoise ){} else{
				findViewById(R.id.layoutBotoes).setVisibility(View.GONE);
				findViewById(R.id.tMovimento).setVisibility(View.VISIBLE);
				break;
			}
		}
		for(int i=mLastZ.size()-1; i > 0; i--){
			float deltaZ = Math.abs(mLastZ.get(i) - mLastZ.get(i-1));
			if( deltaZ < accNoise ){} else{
				findViewById(R.id.layoutBotoes).setVisibility(View.GONE);
				findViewById(R.id.tMovimento).setVisibility(View.VISIBLE);
				break;
			}
		}
		
		// The state flips only when the visibility disagrees with movement, and each flip swaps
		// the threshold so the next samples are judged against the other limit.
		if(movement == true && findViewById(R.id.layoutBotoes).getVisibility() == View.VISIBLE){
			movement = false;
			accNoise = Parameters.ACC_SENSIBILITY_FOR_MOVEMENT;
		}else if (movement == false && findViewById(R.id.layoutBotoes).getVisibility() == View.GONE){
			movement = true;
			accNoise = Parameters.ACC_SENSIBILITY_FOR_STOP;
		}
	}
	
	private void vibrate() {
	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    int dash = 500;     // Length of a vibration pulse in milliseconds
	    int short_gap = 200;    // Gap between pulses
	    int medium_gap = 500;   // Longer gap between pulse pairs
	    // Four 500 ms pulses with gaps of 200, 500 and 200 ms, 2900 ms in all.
	    long[] pattern = {
	        0,  // Start immediately
	        dash, short_gap, dash, medium_gap, dash, short_gap, dash
	    };
	    // -1 plays the pattern once without repeating.
	    v.vibrate(pattern, -1);
	}
	
}
