/*
 * Shows the delivery agent's service history for one month, loaded from a web service, as a list
 * with a count and a money total. onCreate wires the views and starts a GetHistoryTask with an
 * empty JSON filter. The options menu can run the task again with that same filter, run it with
 * start and end timestamps for the previous month, or show an information dialog. Each task shows
 * a progress dialog kept in pDialog and calls the service in the background. It then fills the
 * totals, the month label and the list adapter, and closes the dialog.
 */
package br.com.fenravo.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenravo.util.HistoryAdapter;
import br.com.fenravo.util.WSHandler;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends ListActivity {
	
	/**
	 * Default shared preferences, which supply the fenravoIdle and email values sent with every
	 * history request.
	 */
	private SharedPreferences pref;
	/**
	 * Set in each task's onPreExecute and dismissed at the end of its onPostExecute.
	 */
	private ProgressDialog pDialog;
	/**
	 * Count and summed-value labels, rewritten after each 200 response.
	 */
	private TextView tNrTotal, tValorTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		// Shared Preferences
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Layout Views
		tNrTotal = (TextView)findViewById(R.id.tNrTotal);
		tValorTotal = (TextView)findViewById(R.id.tValorTotal);
		
		// ListView
		ListView listViewItems = getListView();
		// Tapping a row only shows a fixed toast; no detail screen is opened for the item.
		listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(HistoryActivity.this, "Consulte os detalhes dos serviços pelo site!", Toast.LENGTH_SHORT).show();
			}
		});
		
		// start AsyncTask that makes HTTP call and updates listview
		new GetHistoryTask().execute("{}");
		
		// Voltar
		findViewById(R.id.layoutHojeBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});
		
		// Mes
		findViewById(R.id.ibMeses).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The month button opens the options menu, so both routes end in
				// onOptionsItemSelected.
				openOptionsMenu();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	// Sends the same empty filter that onCreate sends.
	    	case R.id.mesAtual:
	    		new GetHistoryTask().execute("{}");
	    		return true;
	    		
	    	case R.id.mesAnterior:
	    		Calendar cal = Calendar.getInstance();
	    		cal.add(Calendar.MONTH, -1); // mes anterior
	    		// Moves to the first day of the previous month at 00:00:00.000. This call does not
	    		// reset the milliseconds, so the next line does.
	    		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0); // primeiro dia
	    		cal.set(Calendar.MILLISECOND, 0);
	    		Date dataInicial = cal.getTime();
	    		// Worked example for 15 March: start is 1 Feb 00:00. Adding a month gives 1 Mar,
	    		// going back a day gives the last day of February, and adding 23h59m59.999s gives
	    		// its last millisecond. This works in leap years too.
	    		cal.add(Calendar.MONTH, 1); // mes atual
	    		cal.add(Calendar.DAY_OF_MONTH, -1); // ultimo dia do mes anterior
	    		cal.add(Calendar.HOUR, 23); // hora final = 23h59m
	    		cal.add(Calendar.MINUTE, 59); // minuto final
	    		cal.add(Calendar.MILLISECOND, 59999); // ultimo milissegundo do minuto final
	    		Date dataFinal = cal.getTime();
	    		// Both bounds go as epoch milliseconds in single-quoted values, which org.json
	    		// accepts when parsing, so the service receives initialDate and finalDate as
	    		// strings.
	    		new GetHistoryTask().execute("{'initialDate':'"+dataInicial.getTime()+"','finalDate':'"+dataFinal.getTime()+"'}");
	    		return true;
	    		
	    	// Older history is not loaded here; only an information dialog appears.
	    	case R.id.antigos:
	    		showAlertDialog("Histórico", "Você pode consultar seu histórico de serviços mais antigos pelo site\nwww.rapidex.example");
	    		return true;
	    		
	        default:
	            return super.onOptionsItemSelected(item);
		}
	}
	
	
	///////////////////////////////
	// Métodos utilitários
	///////////////////////////////
	
    private void showAlertDialog(String title, String message) {
    	// One-button dialog; the null listener makes Ok simply close it.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
    		.setTitle(title)
    		.setPositiveButton("Ok", null);
    		
    	AlertDialog aDialog = builder.create();
    	aDialog.show();
    }


	
	
	
	
	
	
	
	/////////////////////////
	// AsyncTask
	/////////////////////////	
	
	private class GetHistoryTask extends AsyncTask<String, Void, String[]> {
		
		/**
		 * Runs on the main thread before doInBackground, so the dialog is visible while the
		 * request runs.
		 */
		@Override
		protected void onPreExecute() {
			// display a progressdialog
			pDialog = ProgressDialog.show(HistoryActivity.this, "Aguarde", "Carregando...");
        }
		
		@Override
		protected String[] doInBackground(String... params) {
			// Stays null if the filter string is not valid JSON, and then no request is made.
			String[] response = null;
			try {
				// The result array is read later with index 0 as the HTTP status text and index 2
				// as the body.
				response = WSHandler.callWebService("fenravo/app/DeliveryAgent/getServiceOrderByDate", new JSONObject(params[0]), pref.getString("fenravoIdle", ""), pref.getString("email", ""));
			} catch (JSONException e) { e.printStackTrace(); }
			return response;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// 0 is kept when the status text is not a number, so that case goes to the error
			// branch.
			int resultStatus = 0;
			try {
				resultStatus = Integer.parseInt(result[0]); 
			} catch(NumberFormatException e) {}
			String resultBody = result[2];
			
			// se deu 200
			if (resultStatus == 200) {
				// resultBody é um JSONArray
				try {
					// The body must be a JSON array of orders; any other shape throws and shows
					// the connection-failed dialog.
					JSONArray jaHistory = new JSONArray(resultBody);
					List<JSONObject> historyList = new ArrayList<JSONObject>();
					BigDecimal soma = BigDecimal.ZERO;
					if (jaHistory.length() != 0) {
						for (int i=0; i < jaHistory.length(); i++) {
							historyList.add( (JSONObject)jaHistory.get(i) );
							// Each order's valueForDeliveryAgent string is summed as a BigDecimal.
							// A missing field throws JSONException, which stops the whole update.
							soma = soma.add(new BigDecimal( ((JSONObject)jaHistory.get(i)).getString("valueForDeliveryAgent") ));
						}
						// The count is the array length. The month label below is taken from the
						// first order's dateAccepted millis, with the full month name and year in
						// the default locale.
						tNrTotal.setText(""+jaHistory.length());
						// Truncates to two decimals and swaps the dot for a comma, so a sum of
						// 12.345 is shown as "R$ 12,34".
						tValorTotal.setText(("R$ " + soma.setScale(2, BigDecimal.ROUND_DOWN)).replace(".", ","));
						((TextView)findViewById(R.id.tMes)).setText(new SimpleDateFormat("MMMM/yyyy").format( new Date(historyList.get(0).getLong("dateAccepted")) ));
						// preencher a lista com o historico
						setListAdapter(new HistoryAdapter(HistoryActivity.this, historyList));
					} else {
						// An empty result resets both totals but keeps the previous list adapter
						// and month label.
						tNrTotal.setText("0");
						tValorTotal.setText("R$ 0,00");
						Toast.makeText(HistoryActivity.this, "Nenhum serviço encontrado!", Toast.LENGTH_LONG).show();
					}
				} catch(JSONException e) {
					e.printStackTrace();
					showAlertDialog("A conexão falhou!", "Tente novamente mais tarde.");
				}
			} else {
				// A non-200 or unreadable status shows both a toast and the dialog.
				Toast.makeText(HistoryActivity.this, "Erro na conexão. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
				showAlertDialog("A conexão falhou!", "Tente novamente mais tarde.");
			}
			// dismiss the progressdialog
			pDialog.dismiss();
		}
	} // fim do AsyncTask

}
