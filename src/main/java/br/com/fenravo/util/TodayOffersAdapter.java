/*
 * Shows one list row per recorded offer, reading each JSON object from the list given at
 * construction and displaying its time, distance, value and status. getView reuses recycled rows
 * through a holder stored in the row's tag, then fills the four text views one field at a time.
 * Each field is parsed in its own try block, so a missing or bad key leaves only that one view
 * untouched. Status codes are the TodayOffersHandler constants, and the eventDate and
 * valueForDeliveryAgent keys are the ones that TodayOffersHandler.add writes.
 */
package br.com.fenravo.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenravo.app.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TodayOffersAdapter extends BaseAdapter {

	private LayoutInflater inflater;
    private List<JSONObject> offers;
    /**
     * Holds the holder of the row being bound right now; every getView call reassigns it, so it
     * only has meaning within one call.
     */
    private ViewHolder holder;
    
    static class ViewHolder {
	    private TextView tHour;
	    private TextView tDistance;
	    private TextView tValue;
	    private TextView tStatus;
    }
    
    /**
     * Keeps the given list by reference, so later changes to it show up through getCount; an empty
     * list shows a long toast once, at construction.
     */
    public TodayOffersAdapter(Context context, List<JSONObject> objects){
    	super();
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	offers = objects;
    	if(getCount()==0){
    		Toast.makeText(context,"Nenhum serviço encontrado!", Toast.LENGTH_LONG).show();
    	}
	}
    
    @Override
    public int getCount() {
    	return offers.size();
    }

    @Override
    public Object getItem(int position) {
    	return offers.get(position);
    }
    
    @Override
    public long getItemId(int position) {    	
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
   
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        // A new row is inflated without a parent and its four views are looked up once; a recycled
        // row gets back the holder that was stored in its tag here.
        if (convertView==null){
        	convertView = inflater.inflate(R.layout.row_today_offer, null);
	        holder = new ViewHolder();
	        holder.tHour = (TextView)convertView.findViewById(R.id.tHora);
	        holder.tDistance = (TextView)convertView.findViewById(R.id.tDistancia);
	        holder.tValue = (TextView)convertView.findViewById(R.id.tValor);
	        holder.tStatus = (TextView)convertView.findViewById(R.id.tStatus);
	        convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        try {
			// Parses eventDate with the same pattern that TodayOffersHandler.add writes, then
			// reformats it to hours and minutes only, e.g. an event at 14:05:30.123 shows 14:05.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Date date = dateFormat.parse(offers.get(position).getString("eventDate"));
			dateFormat = new SimpleDateFormat("HH:mm"); 
			holder.tHour.setText(dateFormat.format(date));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
        try {
			// Cuts the distance to one decimal without rounding and swaps the dot for a comma,
			// e.g. "3.47" becomes 3.4 and is shown as "3,4 km".
			holder.tDistance.setText((new BigDecimal(offers.get(position).getString("distance")).setScale(1,BigDecimal.ROUND_DOWN) + " km").replace(".", ","));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        try {
			// Cuts the value to two decimals the same way, e.g. 12.345 shows "R$ 12,34" and 10
			// shows "R$ 10,00".
			holder.tValue.setText(("R$ " + new BigDecimal(offers.get(position).getString("valueForDeliveryAgent")).setScale(2,BigDecimal.ROUND_DOWN)).replace(".", ","));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        try {
			// A status code outside the three constants falls to default and leaves the status
			// text and icon as they were.
			switch (offers.get(position).getInt("offerStatus")) {
				case TodayOffersHandler.OFFER_ACCEPTED: // Aceito
					holder.tStatus.setText("Aceito");
					holder.tStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
					break;
				case TodayOffersHandler.OFFER_REJECTED: // Recusado
					holder.tStatus.setText("Recusado");
					holder.tStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_busy, 0, 0, 0);
					break;
				case TodayOffersHandler.OFFER_TIMEOUT: // Tempo esgotado
					holder.tStatus.setText("Sem resp.");
					holder.tStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_away, 0, 0, 0);
					break;
				default:
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	return convertView;
    }

}
