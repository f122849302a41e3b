/*
 * Runs the on-screen execution of one accepted service order: it rebuilds the order from two JSON
 * strings saved in default shared preferences, fills the detail panel, and draws the route and
 * markers on a map. onCreate binds views through init, fills the text, then calls nodesDoneHandler
 * and mapHandler, which chains GetDirectionsTask once per leg. Marking a stop done goes through
 * nodeDoneDialog, optionally waitingTimeDialog, then NodeDoneTask. Closing the whole item goes
 * through finalizarDialog, finalizarDialog2 and FinalizarTask. The dialogs and tasks share state
 * through fields: op1 and op2, commentText, waitingTimeReached and the tag on bNodeDone.
 */
package br.com.fenravo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.fenravo.bean.Node;
import br.com.fenravo.bean.OS;
import br.com.fenravo.util.GMapV2Direction;
import br.com.fenravo.util.Parameters;
import br.com.fenravo.util.WSHandler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ExecutionActivity extends FragmentActivity {

	private ScrollView svDetalhes;
	/**
	 * bNodeDone2 is not bound in init; NodeDoneTask looks it up inside the layout of the node that
	 * was just completed.
	 */
	private Button bOS, bMapa, bCancelar, bNodeDone, bNodeDone2, bNodeWaitingTime;
	private TextView tOrigem, tOrigemPerson, tOrigemObs,
		tPara, tParaPerson, tParaObs,
		tDistancia, tValor, tBottomMessage,
		tBundle, tCronometro, tCliente;
	private View shadow;
	private GoogleMap mMap;
	private OS os;
	/**
	 * Shared preferences supply the saved offer, the last location, the accept time, the session
	 * flag and the login values sent with every web service call.
	 */
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor;
	private Context context;
	/**
	 * op1 is the close type chosen in the first finalize dialog; op2 is the detail choice made in
	 * the second dialog, set to 99 when the close type has no detail list.
	 */
	private int op1, op2;
	private ProgressDialog pDialog;
	
	/**
	 * Route waypoints: the start position followed by every node. GetDirectionsTask removes the
	 * head on each leg, so the first two entries are always the next leg to fetch.
	 */
	private List<LatLng> directionsLatLng;
	/**
	 * Drawing the route and fitting the camera start here, so it must be set before mapHandler
	 * runs.
	 */
	private LatLng startLatLng;
	
	/**
	 * Set from outside through setWaitingTimeReached; when true, confirming a stop asks for the
	 * waiting time before NodeDoneTask is started.
	 */
	private boolean waitingTimeReached;
	
	/**
	 * Comment text captured when finalizing, kept so it can be saved to preferences if the close
	 * request fails.
	 */
	private String commentText;
	
	private ExecutionReceiver receiver;
	/**
	 * Posts the elapsed-time updates on the main thread; onDestroy clears it so the repeating
	 * runnable stops.
	 */
	private final Handler timerHandler = new Handler();
	
	/**
	 * The order matters: init binds views, the order is rebuilt from preferences, text and stop
	 * views are filled, then the start location is resolved and the map is set up, because
	 * mapHandler reads startLatLng.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_execution);
		
		// Must come first: every view field used below is null until init has run.
		init();
		
		waitingTimeReached = false;
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		
		IntentFilter filter = new IntentFilter("br.com.fenravo.LastLocationBroadcast");
		receiver = new ExecutionReceiver();
		this.registerReceiver(receiver,filter);
		
		// Missing preferences fall back to "{}", so an order is always built, but the node list is
		// read with get(0) right away and has to hold at least one node.
		os = new OS(pref.getString("offer", "{}"), pref.getString("serviceOrderItem", "{}"));
		
		bOS.setText("OS n°"+os.getItemId());
		
		// The first node is shown as the origin and the last as the destination; with a single
		// node both panels show the same address.
		tOrigem.setText(os.getNodeList().get(0).getStreet()+", "+os.getNodeList().get(0).getNumber()+" "+os.getNodeList().get(0).getComplement()
				+"\n"+os.getNodeList().get(0).getNeighborhood()
				+"\n"+os.getNodeList().get(0).getCity());
		
		tPara.setText(os.getNodeList().get(os.getNodeList().size()-1).getStreet()+", "+os.getNodeList().get(os.getNodeList().size()-1).getNumber()+" "+os.getNodeList().get(os.getNodeList().size()-1).getComplement()
				+"\n"+os.getNodeList().get(os.getNodeList().size()-1).getNeighborhood()
				+"\n"+os.getNodeList().get(os.getNodeList().size()-1).getCity());
		
		tDistancia.setText(os.getDistanceFriendly());
		tValor.setText(os.getOfferValueForDeliveryAgent());
		// The client name is hidden when empty or when the literal text "null" was stored.
		tCliente.setText(("".equals(os.getClientName()) || "null".equals(os.getClientName())) ? "" : os.getClientName());
		
		String textBundle = "";
		// Builds a summary such as "A (2),B (1)" from two bundles; the trailing comma is trimmed
		// after the loop.
		for(br.com.fenravo.bean.Bundle b: os.getBundleList()) {
			textBundle += b.getType()+" ("+b.getQuantity()+"),";
		}
		// drop the trailing comma
		if(textBundle.length()>0)
			textBundle = textBundle.substring(0, textBundle.length()-1);
		tBundle.setText(textBundle);
		
		//#### origem
			//origin person? origin obs?
				if(os.getNodeList().get(0).getPersonNameFriendly()!=null
						&& !"".equals(os.getNodeList().get(0).getPersonNameFriendly())) {
					tOrigemPerson.setText(os.getNodeList().get(0).getPersonNameFriendly());
					tOrigemPerson.setVisibility(View.VISIBLE);
				}
				if(os.getNodeList().get(0).getInstructions()!=null
					&& !"".equals(os.getNodeList().get(0).getInstructions())) {
					tOrigemObs.setText(os.getNodeList().get(0).getInstructions());
					tOrigemObs.setVisibility(View.VISIBLE);
				}
				
		
		//#### destino
			//dest person? dest obs?
				if(os.getNodeList().get(os.getNodeList().size()-1).getPersonNameFriendly()!=null
					&& !"".equals(os.getNodeList().get(os.getNodeList().size()-1).getPersonNameFriendly())) {
					tParaPerson.setText(os.getNodeList().get(os.getNodeList().size()-1).getPersonNameFriendly());
					tParaPerson.setVisibility(View.VISIBLE);
				}
				if(os.getNodeList().get(os.getNodeList().size()-1).getInstructions()!=null
					&& !"".equals(os.getNodeList().get(os.getNodeList().size()-1).getInstructions())) {
					tParaObs.setText(os.getNodeList().get(os.getNodeList().size()-1).getInstructions());
					tParaObs.setVisibility(View.VISIBLE);
				}
		
		//#### paradas
		if(os.getNodeList().size()>2) {
			for(int i=1; i<os.getNodeList().size()-1; i++) {
				// Stop layouts are found by name at runtime, so the layout has to contain an
				// execStopN view for every stop index the order can have.
				View execStop= findViewById(context.getResources().getIdentifier("execStop"+i, "id", context.getPackageName()));
				((TextView)execStop.findViewById(R.id.tLabelStop)).setText(i+"ª Parada:");
				((TextView)execStop.findViewById(R.id.tStop)).setText(os.getNodeList().get(i).getStreet()+", "+os.getNodeList().get(i).getNumber()+" "+os.getNodeList().get(i).getComplement()
						+"\n"+os.getNodeList().get(i).getNeighborhood()
						+"\n"+os.getNodeList().get(i).getCity());
				
				if(os.getNodeList().get(i).getPersonNameFriendly()!=null
						&& !"".equals(os.getNodeList().get(i).getPersonNameFriendly())) {
					((TextView)execStop.findViewById(R.id.tStopPerson)).setText(os.getNodeList().get(i).getPersonNameFriendly());
					execStop.findViewById(R.id.tStopPerson).setVisibility(View.VISIBLE);
				}
				if(os.getNodeList().get(i).getInstructions()!=null
					&& !"".equals(os.getNodeList().get(i).getInstructions())) {
					((TextView)execStop.findViewById(R.id.tStopObs)).setText(os.getNodeList().get(i).getInstructions());
					execStop.findViewById(R.id.tStopObs).setVisibility(View.VISIBLE);
				}
				
				((ImageView)execStop.findViewById(R.id.ivStopPoint)).setImageResource(context.getResources().getIdentifier("number_"+i,"drawable",context.getPackageName()));
				execStop.setVisibility(View.VISIBLE);
			}
		}
		
		//nodes done handler
		nodesDoneHandler();
		
		// The OS tab shows the details panel with its shadow and the cancel button; the map tab
		// below hides all three again.
		bOS.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setBackgroundColor(getResources().getColor(R.color.verde_3));
				bMapa.setBackgroundColor(getResources().getColor(R.color.verde_1_transp));
				shadow.setVisibility(View.VISIBLE);
				svDetalhes.setVisibility(View.VISIBLE);
				bCancelar.setVisibility(View.VISIBLE);
			}
		});
		
		bMapa.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setBackgroundColor(getResources().getColor(R.color.verde_3));
				bOS.setBackgroundColor(getResources().getColor(R.color.verde_1_transp));
				shadow.setVisibility(View.GONE);
				svDetalhes.setVisibility(View.GONE);
				bCancelar.setVisibility(View.GONE);
			}
		});
		
		// Starts the two-step close flow; the chosen option index is passed on to
		// finalizarDialog2.
		bCancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finalizarDialog().show();
			}
		});

		//Get last location for route draw
		try {
			// If lastLocation is missing or not valid JSON, parsing throws and the route starts
			// from the first node.
			JSONObject jobj = new JSONObject(pref.getString("lastLocation", ""));
			startLatLng = new LatLng(jobj.getDouble("latitude"), jobj.getDouble("longitude"));
		} catch (JSONException e) {
			e.printStackTrace();
			// Falls back to the origin node, so the first route leg has zero length.
			startLatLng = os.getNodeList().get(0).getLatlng();
		}
		
		//Start cronometro if this item is the accepted one
		if(pref.getInt("acceptTimeId", 0)==os.getItemId()) {
			// The elapsed-time label appears only when the stored accepted item id equals this
			// order's item id; when no id is stored the default is 0.
			startCronometro();
		}
		
		//Handle click for 'tempo longo de espera'
		bNodeWaitingTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This only explains the process; the waiting time is actually collected by
				// waitingTimeDialog after a stop is confirmed.
				showAlertDialog("Tempo longo de espera?","Quando terminar o serviço neste local (botão amarelo), você poderá confirmar o tempo de espera.");
			}
		});
		
		
		//Map handler
		mapHandler();
	}
	
	/**
	 * Places one marker per node, fits the camera once, starts the per-leg route download and
	 * wires the done button. It reads startLatLng, so onCreate resolves that first.
	 */
	private void mapHandler() {
		// Get a handle to the Map Fragment
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap returns the map synchronously, so the fragment must already be attached by the
		// layout inflated in onCreate.
		mMap = mapFragment.getMap();
		
		// Map configs
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Sets a fixed starting view; the camera-change listener below replaces it with the bounds
		// of the order.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-23.536291,-46.638443)));
		mMap.moveCamera(CameraUpdateFactory.zoomTo(12));
		
		//### Set map markers and camera
		for(int i=0; i<os.getNodeList().size(); i++) {
			// The snippet joins person and instructions with " / " only when both are present;
			// with only one present it shows that one alone, and with neither no snippet is set.
			MarkerOptions markerOpt = new MarkerOptions();
			String markerSnippet="";
			
			if(os.getNodeList().get(i).getPersonNameFriendly()!=null
					&& !"".equals(os.getNodeList().get(i).getPersonNameFriendly())) {
				markerSnippet+= os.getNodeList().get(i).getPersonNameFriendly();
				if(os.getNodeList().get(i).getInstructions()!=null
						&& !"".equals(os.getNodeList().get(i).getInstructions())) 
					markerSnippet+= " / ";
			}
			if(os.getNodeList().get(i).getInstructions()!=null
					&& !"".equals(os.getNodeList().get(i).getInstructions())) 
				markerSnippet+= os.getNodeList().get(i).getInstructions();
			
			if(!"".equals(markerSnippet)) {
				markerOpt.snippet(markerSnippet);
			}
			markerOpt.title(os.getNodeList().get(i).getStreet()+", "+os.getNodeList().get(i).getNumber());
			markerOpt.position(os.getNodeList().get(i).getLatlng());
			// The last node gets the end icon, or the up-pointing end icon anchored at its top
			// edge for a round trip; every other node, the origin at index 0 included, uses the
			// drawable named number_i.
			if(i==os.getNodeList().size()-1) { //last one
				if(os.isIdaVolta()) {
					markerOpt.anchor(0.5f, 0);
					markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerendup));
				} else { //last node isn't ida/volta
					markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerend));
				} 
			}
			else //middle stops, others
				markerOpt.icon(BitmapDescriptorFactory.fromResource(context.getResources().getIdentifier("number_"+i,"drawable",context.getPackageName())));
			
			mMap.addMarker(markerOpt);
		}
		
		//Create LatLngBonds and set camera
		mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
		// The field is rebuilt on each callback, but the listener removes itself after the first
		// one.
		LatLngBounds bounds;
			// Runs on the first camera change, once the map has a size, which newLatLngBounds
			// needs. It fits start position and all nodes with 25 pixels of padding, then detaches
			// so later user panning is not undone.
			public void onCameraChange(CameraPosition pos) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(startLatLng);
				for (Node n : os.getNodeList()) {
					builder.include(n.getLatlng());
				}
				bounds = builder.build();
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25));
				mMap.setOnCameraChangeListener(null);
			}
		});
		
		//#### Draw routes between nodes
		directionsLatLng = new ArrayList<LatLng>();
		// Start position first: with 3 nodes the list holds 4 points and yields 3 legs (start to
		// node 0, node 0 to node 1, node 1 to node 2).
		directionsLatLng.add(startLatLng);
		for(Node n: os.getNodeList())
			directionsLatLng.add(n.getLatlng());
		// Only the first leg is started here; each finished task starts the next one, so the legs
		// download one after another.
		new GetDirectionsTask().execute(directionsLatLng.get(0), directionsLatLng.get(1));
		
		// The dialog title reads the node index from this button's tag, so the tag has to hold an
		// Integer before the button is tapped.
		bNodeDone.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				nodeDoneDialog().show();
			}
		});
	}
	
	private void init() {
		context= this;
		shadow = findViewById(R.id.shadow);
		svDetalhes = (ScrollView)findViewById(R.id.svDetalhes);
		bOS = (Button)findViewById(R.id.bOS);
		bMapa = (Button)findViewById(R.id.bMapa);
		bCancelar = (Button)findViewById(R.id.bCancelar);
		bNodeDone = (Button)findViewById(R.id.bNodeDone);
		tOrigem = (TextView)findViewById(R.id.tOrigem);
		tOrigemPerson = (TextView)findViewById(R.id.tOrigemPerson);
		tOrigemObs = (TextView)findViewById(R.id.tOrigemObs);
		tPara = (TextView)findViewById(R.id.tPara);
		tParaPerson = (TextView)findViewById(R.id.tParaPerson);
		tParaObs = (TextView)findViewById(R.id.tParaObs);
		tDistancia = (TextView)findViewById(R.id.tDistancia);
		tValor = (TextView)findViewById(R.id.tValor);
		tBottomMessage = (TextView)findViewById(R.id.tBottomMessage);
		tBundle = (TextView)findViewById(R.id.tBundle);
		tCronometro = (TextView)findViewById(R.id.tCronometro);
		tCliente = (TextView)findViewById(R.id.tCliente);
		bNodeWaitingTime = (Button)findViewById(R.id.bNodeWaitingTime);
	}
	
	/**
	 * Restores the done state when the screen opens: each node already marked done shows its done
	 * overlay, and the overlay toggles its transparency on tap.
	 */
	private void nodesDoneHandler() {
		for(int i=0; i<os.getNodeList().size(); i++) {
			if(os.getNodeList().get(i).isDone()) {
				View layoutNodeDone;
				// Sequence 0 is the origin and has its own overlay; any other sequence number
				// selects the execStop layout with that number.
				if(os.getNodeList().get(i).getSeq()==0) {
					layoutNodeDone = findViewById(R.id.layoutNodeDoneOrigem);
				} else {
					View execStop= findViewById(context.getResources().getIdentifier("execStop"+os.getNodeList().get(i).getSeq(), "id", context.getPackageName()));
					layoutNodeDone = execStop.findViewById(R.id.layoutNodeDone);
				}
				
				layoutNodeDone.setVisibility(View.VISIBLE);
				layoutNodeDone.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						toggleNodeDoneMask(v);
					}
				});
			}
		}
	}
	
	/**
	 * Downloads and draws one driving leg per instance, then starts the next instance until fewer
	 * than two waypoints remain.
	 */
	private class GetDirectionsTask extends AsyncTask<LatLng, Void, PolylineOptions> {
		
		@Override
		protected void onPreExecute(){
			// The execute arguments were taken from the list before this runs, so dropping the
			// head only sets up the next pair. Example: [S, A, B] fetches S to A, leaves [A, B],
			// and the next task fetches A to B.
			directionsLatLng.remove(0);
		}

        @Override
        protected PolylineOptions doInBackground(LatLng... params) {
        	GMapV2Direction md = new GMapV2Direction();
        	// Runs off the main thread because it fetches the route document over the network.
        	Document doc = md.getDocument(params[0], params[1], "driving");
            ArrayList<LatLng> directionPoint = md.getDirection(doc);
            // Each leg is drawn as an 8-pixel light blue line through the decoded route points.
            PolylineOptions rectLine = new PolylineOptions().width(8).color(Color.rgb(135, 206, 250));
            for(int i = 0 ; i < directionPoint.size() ; i++) {          
                rectLine.add(directionPoint.get(i));
            }
            return rectLine;
        }
        @Override
        protected void onPostExecute(PolylineOptions result) {
        	mMap.addPolyline(result);
        	// The bottom message is hidden as soon as the first leg is drawn.
        	tBottomMessage.setVisibility(View.GONE);
        	
        	//Handle routes for latlng list
        	if(directionsLatLng.size()>1)
        		new GetDirectionsTask().execute(directionsLatLng.get(0), directionsLatLng.get(1));
        	
        	//Add markers for node done
        	for(int i=0; i<os.getNodeList().size(); i++) {
        		// Runs after every leg, so done markers are added again each time a leg finishes.
        		if(os.getNodeList().get(i).isDone()) {
        			addNodeDoneMarker(os.getNodeList().get(i));
        		}
        	}
        	
        }
    }
	/**
	 * Opens the same confirmation dialog as bNodeDone.
	 */
	public class NodeDone2OnClickListener implements OnClickListener {
		public void onClick(View v) { 
			nodeDoneDialog().show();
		}
	 }			

	/**
	 * Shows the time since the order was accepted and refreshes it every 30 seconds until
	 * onDestroy clears the handler. If acceptTime was never stored, it counts from the moment this
	 * method is called.
	 */
	private void startCronometro() {
		tCronometro.setVisibility(View.VISIBLE);
		final long acceptTime = pref.getLong("acceptTime", System.currentTimeMillis());
		
		final Runnable timerRunnable = new Runnable() {
		   public void run() {
			   long millis = System.currentTimeMillis() - acceptTime;

			   // Example: 3,900,000 ms is 3900 s, so seconds 0, minutes 65 % 60 = 5 and hours 1,
			   // giving "Iniciado há 1 hora e 5 minutos". Hours are not capped at 24.
			   int seconds = (int) (millis / 1000) % 60;
			   int minutes = (int) (millis / 1000 / 60) % 60;
			   int hours = (int) (millis / 1000 / 3600);

			   String cronometroText="Iniciado há ";
			   if(hours>0) {
				   cronometroText+=hours+" hora";
				   if(hours>1) cronometroText+="s";
				   if(minutes>0) cronometroText+=" e ";
			   }
			   if(minutes>0) {
				   cronometroText+=minutes+" minuto";
				   if(minutes>1) cronometroText+="s";
			   }
			   // Under one minute nothing is appended after the prefix, so the label reads
			   // "Iniciando agora"; seconds are computed but never shown.
			   cronometroText = ("Iniciado há ".equals(cronometroText)) ? "Iniciando agora" : cronometroText;
			   
			   tCronometro.setText(cronometroText);
			   // Re-posts itself, so one post starts an update loop that lasts as long as the
			   // handler is not cleared.
			   timerHandler.postDelayed(this, 30000);
		   }
		};
		// Zero delay shows the label immediately instead of after the first 30-second period.
		timerHandler.postDelayed(timerRunnable, 0);
	}
	
	/**
	 * The empty body makes the back key do nothing, so this screen can only be left by finishing
	 * the order, by an invalid session, or by other navigation.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * First step of closing: a list from R.array.finalizarOptions whose selected index becomes the
	 * close type for finalizarDialog2.
	 */
	private Dialog finalizarDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the dialog title
		builder.setTitle(R.string.finalizarDialogTitle)
			   // Specify the list array and the listener through which to receive
			   // callbacks when an item is selected
		       .setItems(R.array.finalizarOptions, new DialogInterface.OnClickListener() {
		           // The parameter named op1 is the clicked item index; the field op1 is only
		           // assigned inside finalizarDialog2.
		           public void onClick(DialogInterface dialog, int op1) {
		        	   finalizarDialog2(op1).show();
		           }
		       });
		
		return builder.create();
	}
	
	/**
	 * Builds the second close step for close type op1: 0 has no detail list, 1 and 2 show a
	 * single-choice list whose choice is written to op2. All three send the typed comment.
	 */
	private Dialog finalizarDialog2(final int op1) {
		this.op1 = op1;
		final EditText comment = new EditText(this);
		comment.setId(666);
		comment.setHint(R.string.finalizarHint);
		comment.setLines(2);
		// Pre-filled with the comment saved after a failed close, so a retry keeps what was typed;
		// the input is limited to 250 characters.
		comment.setText(pref.getString("lastComment",""));
		comment.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(250)
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The finalize action is placed on the negative button and cancel on the positive one. The
		// detail value comes from Parameters.getCloseTypeDetail using op2 as it stands at the
		// moment of the click.
		builder.setNegativeButton(R.string.botaoFinalizar, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   commentText= comment.getText().toString();
	        	   // The argument order closedType, closedTypeDetail, comment must match
	        	   // FinalizarTask.doInBackground.
	        	   new FinalizarTask().execute(op1, Parameters.getCloseTypeDetail(op1,op2), comment.getText().toString());
	           }
	       })
	       .setPositiveButton(R.string.botaoCancelar, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	           }
	       });
		
		// A close type other than 0, 1 or 2 gets no title and no list, and op2 keeps whatever
		// value it had before.
		switch(op1) {
			case 0: //OK
				builder.setTitle(R.string.finalizar);
				op2=99; //no op2
				break;
			case 1: //N ok
				builder.setTitle(R.string.finalizarDialog2Select)
					.setSingleChoiceItems(R.array.finalizarOptionsAtention, 3, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						op2=which;
					}
					});
				// The default must match the preselected item of the list (index 3 here, index 5
				// for close type 2) so that submitting without touching the list sends the
				// highlighted choice.
				op2=3; //default op2
				break;
			case 2: //Nok
				builder.setTitle(R.string.finalizarDialog2Select)
					.setSingleChoiceItems(R.array.finalizarOptionsNok, 5, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						op2=which;
					}
					});
				op2=5; //default op2
				break;
		}

		builder.setView(comment);
		return builder.create();
	}
	
	/**
	 * Sends the close request with the item id, close type, detail and message, then either
	 * returns the app to the available status or keeps the comment for a retry.
	 */
	private class FinalizarTask extends AsyncTask<Object, Void, String[]> {
	
		@Override
		protected void onPreExecute(){
			// The shared pDialog field is also used by NodeDoneTask; each task dismisses whichever
			// dialog was stored last.
			pDialog = ProgressDialog.show(context, "Aguarde", "Finalizando...");
		}

	    @Override
	    protected String[] doInBackground(Object... params) {
			// A JSONException would leave the body partly filled, but the call is still made with
			// whatever was put.
			JSONObject jobj = new JSONObject();
			//serviceOrderItem_id, closedType, closedTypeDetail, comment
			try {
				jobj.put("serviceOrderItem_id", os.getItemId());
				jobj.put("closedType", params[0]);
				jobj.put("closedTypeDetail", params[1]);
				jobj.put("closedMessage", params[2]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Index 0 of the returned array is read as the HTTP-like status code in onPostExecute.
			return WSHandler.callWebService("fenravo/app/ServiceOrder/DeliveryServiceOrder/closeServiceOrderItem", jobj, pref.getString("fenravoIdle", ""), pref.getString("email", ""));
	    }
	
	    @Override
	    protected void onPostExecute(String[] result) {
	        pDialog.dismiss();
	        
	        // A missing or non-numeric status stays 0 and follows the failure path.
	        int resultStatus=0;
	        try {
	        	resultStatus = Integer.parseInt(result[0]);
	        } catch (NumberFormatException e) { }
	
	        // Only status 200 counts as success: the stored status becomes available, the saved
	        // comment is cleared and the screen closes.
	        if(resultStatus == 200) {
	            // tudo ok
	        	editor.putInt("status", Parameters.STATUS_DISPONIVEL);
	        	editor.putString("lastComment", "");
	        	editor.commit();
	        	finish();
	        } else {
	            // Keeps the typed comment so finalizarDialog2 shows it again on the next attempt.
	            editor.putString("lastComment", ExecutionActivity.this.commentText);
	            editor.commit();
	        	showAlertDialog("A conexão falhou!", "Verifique seu acesso à dados e tente finalizar novamente.");
	        }
	    }
	}
	
	/**
	 * Confirms that the work at the node in bNodeDone's tag is done. When waitingTimeReached is
	 * set, the waiting-time dialog is shown first; otherwise the node is reported with zero
	 * waiting time.
	 */
	protected Dialog nodeDoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
		//Set positive and negative buttons
		builder.setNegativeButton(R.string.botaoConfirmar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//If there was waiting time on node, alertDialog added
				if(waitingTimeReached) {
					// The node is not reported yet; waitingTimeDialog starts NodeDoneTask with the
					// selected minutes or with zero.
					waitingTimeDialog().show();
				} else {
					new NodeDoneTask().execute(bNodeDone.getTag(), 0); //Tag has the index of the node
				}
			}
		})
		.setPositiveButton(R.string.botaoCancelar, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {}
	    })
	    .setTitle(os.getNodeList().get((Integer)bNodeDone.getTag()).getStreetAndNumber())
	    .setMessage("Confirma que já fez o que precisava neste local?");
		
		return builder.create();
	}
	
	/**
	 * Reports one node as done. The node index and the waiting minutes arrive as parameters 0 and
	 * 1, and on success the map and the panel are updated.
	 */
	private class NodeDoneTask extends AsyncTask<Object, Void, String[]> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask orders the two calls, so the
		 * value is visible in the callback.
		 */
		Node n;
	
		@Override
		protected void onPreExecute(){
			pDialog = ProgressDialog.show(context, "Aguarde", "Carregando...");
		}
	
		@Override
		protected String[] doInBackground(Object... params) {
			// Parameter 0 must be an Integer node index; any other type fails the cast.
			n = os.getNodeList().get((Integer)params[0]);
			
			JSONObject jobj = new JSONObject();
			//nodeId, timeInNode
			try {
				jobj.put("nodeId", n.getNodeId());
				// Waiting minutes, 0 when no long wait was declared.
				jobj.put("timeInNode", params[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return WSHandler.callWebService("fenravo/app/ServiceOrder/DeliveryServiceOrder/jobDone", jobj, pref.getString("fenravoIdle", ""), pref.getString("email", ""));
		}
	
		@Override
		protected void onPostExecute(String[] result) {
			pDialog.dismiss();
			
			int resultStatus=0;
			try {
				resultStatus = Integer.parseInt(result[0]);
			} catch(NumberFormatException e) {}
			
			// The local done flag is changed only after the server accepts, so a failed call
			// leaves the node open for a retry.
			if(resultStatus==200) { //jobDone executed
				n.setDone(true);
				addNodeDoneMarker(n);
				
				//Find the done layout and button of this node
				View layoutNodeDone;
				// Same layout choice as nodesDoneHandler: sequence 0 uses the origin overlay and
				// button, any other sequence uses its execStop layout.
				if(n.getSeq()==0) {
					layoutNodeDone = findViewById(R.id.layoutNodeDoneOrigem);
					bNodeDone2 = (Button)findViewById(R.id.bNodeDone2);
				} else {
			    	View execStop= findViewById(context.getResources().getIdentifier("execStop"+n.getSeq(), "id", context.getPackageName()));
					layoutNodeDone = execStop.findViewById(R.id.layoutNodeDone);
					bNodeDone2 = (Button)execStop.findViewById(R.id.bNodeDone2);
				}
				
				//ajust views
				bNodeDone.setVisibility(Button.GONE);
				// The shared waiting-time button is hidden along with the done buttons, and the
				// overlay becomes visible and toggles on tap.
				bNodeDone2.setVisibility(Button.GONE);
				bNodeWaitingTime.setVisibility(Button.GONE);
				layoutNodeDone.setVisibility(View.VISIBLE);
				
				layoutNodeDone.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						toggleNodeDoneMask(v);
					}
				});
			} else {
	        	showAlertDialog("A conexão falhou!", "Tente novamente.");
			}
		}
	}
	
	/**
	 * The view tag records the current alpha as text: with tag "1.0" it fades to 0.3, and any
	 * other tag, including no tag on the first tap, fades up to 1.0. Example: the first tap
	 * animates 0.3 to 1.0, the second tap 1.0 to 0.3.
	 */
	private void toggleNodeDoneMask(View v) {
		float fromAlpha, toAlpha;
		
		if("1.0".equals(v.getTag())) {
			fromAlpha = 1.0f;
			toAlpha = 0.3f;
			v.setTag("0.3");
		} else {
			fromAlpha = 0.3f;
			toAlpha = 1.0f;
			v.setTag("1.0");
		}
		
		AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
		alpha.setDuration(500); 
		// Keeps the end alpha after the half-second animation; without it the view would jump back
		// to its original look.
		alpha.setFillAfter(true); 
		v.startAnimation(alpha);
	}
	
	/**
	 * Shows a one-button information dialog; the button only closes it.
	 */
	private void showAlertDialog(String title, String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message)
	    .setTitle(title)
	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {}
	    });
	 
	    AlertDialog aDialog = builder.create();
	    aDialog.show();
	}
	
	/**
	 * Adds a done icon at the node's position on top of its existing marker.
	 */
	public void addNodeDoneMarker(Node n) {
		MarkerOptions markerOpt = new MarkerOptions();
		markerOpt.position(n.getLatlng());
		markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.node_done));
		mMap.addMarker(markerOpt);
	}

	public OS getOs() {
		return os;
	}

	/**
	 * Stops the elapsed-time counter and releases the receiver registered in onCreate, which
	 * would otherwise keep the finished screen alive.
	 */
	@Override
	protected void onDestroy() {
		timerHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Runs on every return to the screen. It finishes the activity when the session was flagged
	 * invalid, then warns when GPS is off or no data connection is found.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	    if(pref.getBoolean("invalidSession", false)) {
	    	finish();
	    }
	    
	    //if gps not enabled show an alert dialog leading to the location settings
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Only the GPS provider is checked; network-based location alone still produces the
        // warning.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
        	showNoGpsAlertDialog("GPS desligado", "O GPS precisa estar ligado! Clique em 'Configurações' e ligue o GPS.");
        }
        
	    //if internet not enabled show an alert dialog
        if(!this.isNetworkOnline()) {
        	showAlertDialog("Sem conexão de dados!", "Verifique sua conexão WIFI ou pacote de dados.");
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.execution, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = true;
		Intent i;
	
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.callcenterExec:
	    		// ACTION_CALL dials immediately and needs the phone-call permission; the number
	    		// comes from preferences, with a built-in fallback.
	    		i = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:"+pref.getString("callCenterNumber", "0215550100")));
				startActivity(i);
	    		break;
	        default:
	            retorno = super.onOptionsItemSelected(item);
	            break;
	    }
	    return retorno;
	}
	
	/**
	 * The settings button opens the system location settings; onResume checks the GPS provider
	 * again when the user comes back.
	 */
	private void showNoGpsAlertDialog(String title, String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message)
	    .setTitle(title)
	    .setNegativeButton("Configurações", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
	        }
	    })
	    .setPositiveButton("Cancelar", null);
	 
	    AlertDialog aDialog = builder.create();
	    aDialog.show();
	}
	
	/**
	 * getNetworkInfo(0) and getNetworkInfo(1) are the mobile and Wi-Fi types of
	 * ConnectivityManager; the result is true when either one is connected, and any exception
	 * counts as offline.
	 */
	public boolean isNetworkOnline() {
		boolean status=false;
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getNetworkInfo(0);
	        if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
	        	status= true;
	        } else {
	            netInfo = cm.getNetworkInfo(1);
	            if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
	                status= true;
	        }
		} catch(Exception e){
	        e.printStackTrace();
	        status= false;
	    }
		return status;
	}
	
	/**
	 * Lets the user state a long wait at the node before it is reported. The spinner position is
	 * turned into minutes and sent through NodeDoneTask; the other button reports zero.
	 */
	protected Dialog waitingTimeDialog() {
		// The label order has to match the position-to-minutes arithmetic in the confirm handler.
		String[] s = {"25 minutos", "30 minutos", "35 minutos", "40 minutos", "45 minutos", "50 minutos", "55 minutos", "1 hora", "1 hora e 10 minutos", "1 hora e 20 minutos", "1 hora e 30 minutos", "1 hora e 40 minutos", "1 hora e 50 minutos", "2 horas", "Mais que 2 horas", "Mais que 2 horas e meia", "Mais que 3 horas"};
		ArrayAdapter<String> adp= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, s);
		final Spinner sMinutes = new Spinner(this);
		sMinutes.setAdapter(adp);
		
		// The message turns maxWaitingTime from milliseconds into minutes, e.g. 1,800,000 ms
		// becomes 30 minutes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(R.string.botaoInformarEspera, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int min=0;
				switch(sMinutes.getSelectedItemPosition()) {
					case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
						// Positions 0 to 7 step by 5 from 25: position 3 gives 3*5+25 = 40,
						// matching "40 minutos".
						min= sMinutes.getSelectedItemPosition()*5+25;
						break;
					case 8: case 9: case 10: case 11: case 12: case 13:
						// Positions 8 to 13 step by 10 from 70: position 9 gives (9-8)*10+70 = 80,
						// matching "1 hora e 20 minutos".
						min= (sMinutes.getSelectedItemPosition()-8)*10+70;
						break;
					case 14:
						// The three open-ended choices send fixed values of 131, 161 and 191
						// minutes.
						min= 131;
						break;
					case 15:
						min= 161;
						break;
					case 16:
						min= 191;
						break;
				}
				// The node index again comes from bNodeDone's tag, the same one nodeDoneDialog
				// used for its title.
				new NodeDoneTask().execute(bNodeDone.getTag(), min);
			}
		})
		.setPositiveButton(R.string.botaoSemEspera, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   new NodeDoneTask().execute(bNodeDone.getTag(), 0);
	           }
	    })
	    .setTitle("Tempo longo de espera?")
	    .setMessage("Se a espera neste local foi maior que "+(pref.getInt("maxWaitingTime", Parameters.MAX_WAITING_TIME_DEFAULT)/1000/60)+" minutos, selecione quantos minutos e escolha 'Sim'.");
		builder.setView(sMinutes);
		
		return builder.create();
	}

	/**
	 * Arms or disarms the waiting-time step of nodeDoneDialog and shows or hides the waiting-time
	 * button to match.
	 */
	public void setWaitingTimeReached(boolean r) {
		waitingTimeReached = r;
		if(r) {
			bNodeWaitingTime.setVisibility(Button.VISIBLE);
		} else {
			bNodeWaitingTime.setVisibility(Button.GONE);
		}
	}

}
