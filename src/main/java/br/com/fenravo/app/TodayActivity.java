/*
 * Shows today's offer responses as a list: the entries TodayOffersHandler keeps are read once at
 * creation, and TodayOffersAdapter renders each as one row.
 */
package br.com.fenravo.app;

import android.app.ListActivity;
import android.os.Bundle;

import br.com.fenravo.util.TodayOffersAdapter;
import br.com.fenravo.util.TodayOffersHandler;

/**
 * Lista as ofertas de hoje: hora, distância, valor e status.
 */
public class TodayActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_today);

		setListAdapter(new TodayOffersAdapter(this, TodayOffersHandler.getOfferList(this)));
	}

}
