/*
 * Feeds a list view of past service orders from a list of JSON objects, one row per order. The
 * constructor first drops entries from the list. getView then inflates or reuses a row, caches its
 * four TextViews in a ViewHolder tag, and fills the date, time, order number and agent value from
 * that row's JSON.
 */
package br.com.fenravo.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.fenravo.app.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {
	
	private List<JSONObject> historyOS;
	private LayoutInflater inflater;
	private ViewHolder holder;

	
	public HistoryAdapter(Context context,List<JSONObject> objects) {
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is kept by reference, so the filtering below also removes entries from the
		// caller's list.
		this.historyOS = objects;
		
		//limpa cancelados
		for(int i=0;i<this.historyOS.size();i++){
			try {
				// Keeps only entries whose status is 3 and whose closedType is not 2. An entry
				// whose status, or with status 3 whose closedType, is missing or not numeric
				// stays, because the exception skips the removal.
				if(Integer.parseInt(this.historyOS.get(i).getString("status"))!=3
						|| Integer.parseInt(this.historyOS.get(i).getString("closedType"))==2) {
					this.historyOS.remove(i);
					// Steps back after a removal, so the entry that shifted into index i is
					// checked next instead of skipped.
					i--;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int getCount() {
		
		return this.historyOS.size();
	}

	@Override
	public Object getItem(int position) {
		return this.historyOS.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_history, null);
			holder = new ViewHolder();
			
			holder.tData = (TextView) convertView.findViewById(R.id.tData);
			holder.tHour = (TextView) convertView.findViewById(R.id.tHora);
			holder.tDistance = (TextView) convertView.findViewById(R.id.tDistancia);
			holder.tValue = (TextView) convertView.findViewById(R.id.tValor);
						
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//Data e hora
		try {
			// Reads dateAccepted as epoch milliseconds and shows it as day/month and hour:minute
			// in the device's default time zone.
			Date osDate = new Date(Long.parseLong(historyOS.get(position).getString("dateAccepted")));
			holder.tData.setText(new SimpleDateFormat("dd/MM").format(osDate));
			holder.tHour.setText(new SimpleDateFormat("HH:mm").format(osDate));			
		} catch (JSONException e1) {
			//não mostra a data da linha anterior numa view reaproveitada
			holder.tData.setText("");
			holder.tHour.setText("");
			e1.printStackTrace();
		}
		
		//Distancia
		try {
			holder.tDistance.setText("nº"+historyOS.get(position).getString("id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		//valor
		String valor="";
		try {
			valor = historyOS.get(position).getString("valueForDeliveryAgent");
			// Truncates to two decimals and swaps the point for a comma, e.g. "12.347" gives "R$
			// 12,34".
			BigDecimal decimal = new BigDecimal(valor).setScale(2, BigDecimal.ROUND_DOWN);				
			valor = ("R$ "+decimal).replace(".", ",");
			holder.tValue.setText(valor);
			
		} catch (JSONException e1) {
			holder.tValue.setText("");
			e1.printStackTrace();
		}

		return convertView;
	}
	
	static class ViewHolder {
		private TextView tData;
		private TextView tHour;
		private TextView tDistance;
		private TextView tValue;

	}

}
