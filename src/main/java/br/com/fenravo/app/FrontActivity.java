/*
 * Home screen for a signed-in user that switches them on and off duty with the server and drives
 * background location polling. Going online calls the server first. Only on a 200 status does it
 * schedule a repeating wake-up alarm that runs LocationPoller and delivers each outcome to
 * LocationReceiver, then either reopen a running execution or mark the user available. Going
 * offline, through the toggle, logout or destruction, tells the server, stores the unavailable
 * status and cancels that alarm. The "status" value and related flags in default shared
 * preferences carry this state, and onResume rebuilds the page from them each time the screen
 * returns.
 */
package br.com.fenravo.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import br.com.fenravo.util.Parameters;
import br.com.fenravo.util.TodayOffersHandler;
import br.com.fenravo.util.WSHandler;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.locpoll.LocationPollerParameter;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontActivity extends Activity {

	private Context context;

	private SharedPreferences pref;
	/**
	 * One editor is reused for all writes, and changes persist only when commit() is called.
	 */
	private SharedPreferences.Editor editor;

	private ImageView ivUserPicture;
	private TextView nome;
	private ProgressDialog pDialog;
	private ToggleButton tbStatus;

	private WebView webView;
	private ImageButton ibLogout;

	private Button bTrackingLost;

	/**
	 * Set only by a successful online request; while they are null, going offline has no alarm to
	 * cancel.
	 */
	private PendingIntent pi = null;
	private AlarmManager mgr = null;

	private RelativeLayout layoutHoje;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_front);

		// init must run first because it sets context, which the preference lookup below needs.
		init();

		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();

		// Each creation of the screen starts an attempt to go online.
		togglerLocationPoller(true);

		// With a stored photo name, the picture is downloaded from the server by file name.
		// Without one, tapping the picture prompts the user to upload a photo instead.
		if (!"".equals(pref.getString("photoFileName", ""))) {
			Log.d("0i0i", "->http://app.example:80/mmfotos/" + pref.getString("photoFileName", ""));
			new DownloadImageTask(ivUserPicture).execute("http://app.example:80/mmfotos/" + pref.getString("photoFileName", ""));
		} else {
			ivUserPicture.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showAlertDialog("Envie sua foto!", "Faça o login no site\n" + "www.site.example" + "\n" + "e envie sua foto.");
				}
			});
		}

		nome.setText(pref.getString("nome", ""));

		tbStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle's new checked state picks the direction: checked goes online,
				// unchecked goes offline.
				togglerLocationPoller(((ToggleButton) v).isChecked());
			}
		});

		ibLogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button only opens the options menu, where the actual logout item is.
				openOptionsMenu();
			}
		});

		bTrackingLost.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlertDialog("Localização perdida",
						"Alguns possíveis motivos:\n\n- GPS desabilitado\n- Internet desabilitada ou com sinal muito fraco"
								+ "\n- Área muito fechada, como túnel ou prédio\n\n"
								+ "Confira esses itens e lembre-se que não é possível receber ofertas com a localização perdida.");
			}
		});

		layoutHoje.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FrontActivity.this, TodayActivity.class));
			}
		});

	}

	private void init() {
		context = this;

		ivUserPicture = (ImageView) findViewById(R.id.ivUserPicture);
		nome = (TextView) findViewById(R.id.tNomeCompleto);
		tbStatus = (ToggleButton) findViewById(R.id.tbStatus);
		webView = (WebView) findViewById(R.id.webView1);
		ibLogout = (ImageButton) findViewById(R.id.ibLogout);
		bTrackingLost = (Button) findViewById(R.id.bTrackingLost);
		layoutHoje = (RelativeLayout) findViewById(R.id.layoutHoje);
	}

	// Switches the online status on the server; going offline also stops the location polling alarm
	private void togglerLocationPoller(boolean b) {
		if (b) {
			new OnlineStatusOnTask().execute();
		} else {
			new OnlineStatusOffTask().execute();
			editor.putInt("status", Parameters.STATUS_INDISPONIVEL);

			if (mgr != null && pi != null) {
				mgr.cancel(pi);
			}

			Toast.makeText(context, "Você não está mais disponível.", Toast.LENGTH_SHORT).show();
		}

		// The commit here saves the offline branch's status write; for the online branch, the
		// status is written later in OnlineStatusOnTask. The toggle shows the requested state at
		// once and is unchecked again only if the online request fails.
		editor.commit();
		tbStatus.setChecked(b);
	}

	private class OnlineStatusOffTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {
			// Clears the lost-tracking flag before the request and hides its warning, since the
			// warning does not apply while the user is unavailable.
			if (pref.getBoolean("inactiveTracking", false)) {
				editor.putBoolean("inactiveTracking", false);
				editor.commit();

				bTrackingLost.setVisibility(View.GONE);
			}
		}

		@Override
		protected String[] doInBackground(String... params) {
			String[] response = null;
			try {
				response = WSHandler.callWebService("fenravo/app/Tracking/OnLineStatus/Off", new JSONObject("{}"),
						pref.getString("fenravoIdle", ""), pref.getString("email", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String[] result) {

		}
	}

	private class OnlineStatusOnTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {
			// A modal progress dialog covers the screen while the request runs; onPostExecute
			// dismisses it.
			pDialog = ProgressDialog.show(context, "Aguarde", "Carregando...");
		}

		@Override
		protected String[] doInBackground(String... params) {
			String[] response = null;
			try {
				response = WSHandler.callWebService("fenravo/app/Tracking/OnLineStatus/On", new JSONObject("{}"),
						pref.getString("fenravoIdle", ""), pref.getString("email", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String[] result) {
			pDialog.dismiss();

			// resultStatus stays 0 when the first element is not a number, which sends control to
			// the failure branch.
			int resultStatus = 0;
			try {
				resultStatus = Integer.parseInt(result[0]);
			} catch (NumberFormatException e) {
			}

			if (resultStatus == 200) {
				mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

				Intent pollerIntent = new Intent(context, LocationPoller.class);
				Bundle bundle = new Bundle();
				LocationPollerParameter parameter = new LocationPollerParameter(bundle);

				// The poller is set to use the GPS and network providers with GPS_TIMEOUT and to
				// broadcast its outcome to LocationReceiver.
				parameter.setIntentToBroadcastOnCompletion(new Intent(context, LocationReceiver.class));

				parameter.setProviders(new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER });
				parameter.setTimeout(Parameters.GPS_TIMEOUT);

				pollerIntent.putExtras(bundle);

				// Request code 0 and no flags; the offline path cancels the alarm with this same
				// PendingIntent.
				pi = PendingIntent.getBroadcast(context, 0, pollerIntent, 0);
				// The first poll fires immediately, then every GPS_PERIOD on the elapsed-time
				// clock, waking the device if it is asleep.
				mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
						Parameters.GPS_PERIOD, pi);


				// A stored in-execution status means an execution is still running, so that screen
				// is reopened and the status is not reset to available.
				if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_EM_EXECUCAO) {
					Intent iExec = new Intent(context, ExecutionActivity.class);
					startActivity(iExec);
				} else {
					editor.putInt("status", Parameters.STATUS_DISPONIVEL);
					editor.commit();

					Toast.makeText(context, "Você está disponível para serviços!", Toast.LENGTH_SHORT).show();
				}

			} else {
				// On failure, the toggle and the stored status both return to unavailable, and no
				// alarm is scheduled.
				tbStatus.setChecked(false);
				editor.putInt("status", Parameters.STATUS_INDISPONIVEL);
				editor.commit();

				showAlertDialog("A conexão falhou!", "Tente ficar disponível novamente!");

			}

		}
	}

	/**
	 * Back does nothing here. The screen is left through the logout item, which goes offline
	 * before finishing.
	 */
	@Override
	public void onBackPressed() {
	}

	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setTitle(title).setPositiveButton("Ok", null);

		AlertDialog aDialog = builder.create();
		aDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.front, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = true;

		switch (item.getItemId()) {

		case R.id.callcenterFront:
			// ACTION_CALL dials directly instead of opening the dialer. The number comes from the
			// "callCenterNumber" preference, with a built-in fallback.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + pref.getString("callCenterNumber", "0215550100000")));
			startActivity(callIntent);
			break;

		case R.id.ofertasHoje:
			Intent to = new Intent(this, TodayActivity.class);
			startActivity(to);
			break;

		case R.id.historico:
			Intent intent = new Intent(this, HistoryActivity.class);
			startActivity(intent);
			break;

		case R.id.logout:
			// Logout asks for confirmation first; the dialog's exit button does the actual work.
			showLogoutAlertDialog("Tem certeza de que deseja sair?",
					"Para não receber serviços temporariamente, você pode alterar seu status para 'Indisponível' sem precisar sair do aplicativo.");
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;

		}

		return consumed;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This flag is true between onResume and onPause and records whether this screen is
		// visible.
		editor.putBoolean("FrontActivityInForeground", true);
		editor.commit();

		// This only checks the toggle; a stored unavailable status does not uncheck it.
		if (pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_DISPONIVEL) {
			tbStatus.setChecked(true);
		}

		// A set invalidSession flag makes the user unavailable locally, cancels this instance's
		// alarm and closes the screen. finish() only schedules the close, so the steps after this
		// block still run.
		if (pref.getBoolean("invalidSession", false)) {
			editor.putInt("status", Parameters.STATUS_INDISPONIVEL);
			editor.putBoolean("invalidSession", false);
			editor.commit();

			if (mgr != null && pi != null) {
				mgr.cancel(pi);
			}

			Toast.makeText(context, "Você não está mais disponível.", Toast.LENGTH_SHORT).show();

			finish();
		}

		webView.getSettings().setDefaultTextEncodingName("utf-8");

		// Shows the front message stored as HTML in preferences, or a default welcome page, with
		// no base URL.
		webView.loadDataWithBaseURL(null, pref.getString("frontMessage",
				"<body style='background:#bcbcbc;text-align:center'>Bem-vindo à plataforma <b>Fenravo!</b></body>"),
				"text/html", "utf-8", null);

		// The lost-tracking warning appears only while inactiveTracking is set and the user is
		// available.
		if (pref.getBoolean("inactiveTracking", false) && pref.getInt("status", Parameters.STATUS_INDISPONIVEL) == Parameters.STATUS_DISPONIVEL) {
			bTrackingLost.setVisibility(View.VISIBLE);
		} else {
			bTrackingLost.setVisibility(View.GONE);
		}

		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Checked on every resume, so after the user returns from the settings screen opened by
		// the dialog, the check runs again.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showNoGpsAlertDialog("GPS desligado",
					"O GPS precisa estar ligado! Clique em 'Configurações' e ligue o GPS.");
		}

		if (!isNetworkOnline()) {
			showAlertDialog("Sem conexão de dados!", "Verifique sua conexão WIFI ou pacote de dados.");
		}

		// Stale offers are cleared before counting.
		TodayOffersHandler.clearOld(this);

		// All rows start hidden so counts from an earlier resume do not linger.
		findViewById(R.id.layoutHoje).setVisibility(View.GONE);
		findViewById(R.id.layoutHojeAceitas).setVisibility(View.GONE);
		findViewById(R.id.layoutHojeRecusadas).setVisibility(View.GONE);
		findViewById(R.id.layoutHojeTimeout).setVisibility(View.GONE);

		// Each nonzero count shows its own row and the parent layout. For example, 2 accepted, 0
		// rejected and 1 timeout shows the accepted and timeout rows plus layoutHoje.
		int counters[] = TodayOffersHandler.getCounters(this);
		if (counters[TodayOffersHandler.OFFER_ACCEPTED] > 0) {
			((TextView) findViewById(R.id.hojeAceitas)).setText("" + counters[TodayOffersHandler.OFFER_ACCEPTED]);
			findViewById(R.id.layoutHojeAceitas).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutHoje).setVisibility(View.VISIBLE);
		}
		if (counters[TodayOffersHandler.OFFER_REJECTED] > 0) {
			((TextView) findViewById(R.id.hojeRecusadas)).setText("" + counters[TodayOffersHandler.OFFER_REJECTED]);
			findViewById(R.id.layoutHojeRecusadas).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutHoje).setVisibility(View.VISIBLE);
		}
		if (counters[TodayOffersHandler.OFFER_TIMEOUT] > 0) {
			((TextView) findViewById(R.id.hojeTimeout)).setText("" + counters[TodayOffersHandler.OFFER_TIMEOUT]);
			findViewById(R.id.layoutHojeTimeout).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutHoje).setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Destroying the screen takes the user offline and cancels the alarm held by this
		// instance.
		togglerLocationPoller(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clears the visibility flag that onResume set.
		editor.putBoolean("FrontActivityInForeground", false);
		editor.commit();
	}

	private void showLogoutAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(title)
				.setNegativeButton("Sair", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The exit button goes offline and closes the screen; the cancel button
						// only dismisses the dialog.
						togglerLocationPoller(false);
						finish();
					}
				}).setPositiveButton("Cancelar", null);

		AlertDialog aDialog = builder.create();
		aDialog.show();

	}

	private void showNoGpsAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(title)
				.setNegativeButton("Configurações", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system location settings. No result is read; onResume repeats
						// the GPS check when the user comes back.
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					}
				}).setPositiveButton("Cancelar", null);

		AlertDialog aDialog = builder.create();
		aDialog.show();
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Any failure in opening or decoding the stream falls back to the bundled avatar. Through
		 * runOnUiThread, it also makes the picture prompt for a photo upload.
		 */
		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap icon = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);

				// Views may only be touched on the main thread, so the listener is set from there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ivUserPicture.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								showAlertDialog("Envie sua foto!", "Faça o login no site\n" + "www.site.example" + "\n"
										+ "e envie sua foto.");
							}
						});
					}
				});
			}
			return icon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread with either the downloaded bitmap or the fallback avatar.
			bmImage.setImageBitmap(result);
		}
	}

	public boolean isNetworkOnline() {
		boolean status = false;
		boolean status2 = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Network types 0 and 1 are ConnectivityManager's TYPE_MOBILE and TYPE_WIFI. Wi-Fi is
			// checked only when mobile is not connected. Any exception leaves both flags false, so
			// the method reports offline.
			NetworkInfo netInfo = cm.getNetworkInfo(0);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(1);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
					status2 = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return status | status2;
	}

}
