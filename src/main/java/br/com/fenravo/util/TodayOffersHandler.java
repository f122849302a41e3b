/*
 * Keeps the day's offer history as a JSON array string under the todayOffers key of the default
 * shared preferences. add appends a copy of the stored serviceOrderItem, stamped with the current
 * time, a status code and the value taken from the stored offer. clearOld empties the array once
 * any entry is from another day. getCounters and getOfferList read the same string back to get
 * counts and the adapter's list. Every method re-reads and re-parses the preference, so no state
 * is held in memory and each sees the latest commit.
 */
package br.com.fenravo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.fenravo.bean.OS;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodayOffersHandler {

	/**
	 * The status codes also serve as indexes into the array that getCounters returns, so they must
	 * stay 0, 1 and 2.
	 */
	public static final int OFFER_ACCEPTED = 0;
	public static final int OFFER_REJECTED = 1;
	public static final int OFFER_TIMEOUT = 2;

	public static void add(int offerStatus, OS os, Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spe = sp.edit();
		JSONObject joServiceOrderItem;
		JSONObject joOffer;
		JSONArray jaTodayOffers;
		try {
			// Starts from the stored serviceOrderItem, or from an empty object if none is stored,
			// and adds the event fields on top of it.
			joServiceOrderItem = new JSONObject(sp.getString("serviceOrderItem", "{}"));
			// This timestamp pattern must match the ones that clearOld and the adapter parse.
			joServiceOrderItem.put("eventDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date())); // Hora do evento
			joServiceOrderItem.put("offerStatus", offerStatus); // Status da oferta (aceito, recusado ou tempo exgotado).
			joOffer = new JSONObject(sp.getString("offer", "{}")); // Registro com o valor para o prestador de serviço.
			// get throws JSONException when the stored offer has no valueForDeliveryAgent; the
			// catch is then reached and nothing is appended or saved.
			joServiceOrderItem.put("valueForDeliveryAgent", joOffer.get("valueForDeliveryAgent"));
			jaTodayOffers = new JSONArray(sp.getString("todayOffers",new JSONArray().toString()));
			jaTodayOffers.put(joServiceOrderItem);
			spe.putString("todayOffers", jaTodayOffers.toString());
			// commit writes to storage before it returns.
			spe.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	public static void clearOld(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spe = sp.edit();
		JSONObject joServiceOrderItem;
		JSONArray jaTodayOffers;
		Date hoje = new Date();
		try {
			jaTodayOffers = new JSONArray(sp.getString("todayOffers",new JSONArray().toString()));
			for (int i=0;i<jaTodayOffers.length();i++) {
				joServiceOrderItem = new JSONObject(jaTodayOffers.get(i).toString());
				try {
					Date eventDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(joServiceOrderItem.get("eventDate").toString());
					// Compares the entry's local year, month and day of month with today's. On the
					// first mismatch the whole array is replaced by an empty one and saved. The
					// loop then tests against the new array's length of 0 and stops.
					if (eventDate.getYear() != hoje.getYear() || eventDate.getMonth() != hoje.getMonth() || eventDate.getDate() != hoje.getDate()){
						jaTodayOffers = new JSONArray();
						spe.putString("todayOffers", jaTodayOffers.toString());
						spe.commit();
					}
				} catch (ParseException e) {
					// An entry whose date fails to parse is skipped and does not count as old.
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public static int[] getCounters(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int[] counters = new int[3];
		JSONObject joServiceOrderItem;
		JSONArray jaTodayOffers;
		try {
			jaTodayOffers = new JSONArray(sp.getString("todayOffers",new JSONArray().toString()));
			for (int i=0;i<jaTodayOffers.length();i++) {
				joServiceOrderItem = new JSONObject(jaTodayOffers.get(i).toString());
				// Each entry's offerStatus picks the counter to increase, e.g. statuses 0, 0, 2
				// give {2, 0, 1}; the cast needs offerStatus to parse back as an Integer.
				counters[((Integer) joServiceOrderItem.get("offerStatus")).intValue()]++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		

		return counters;
	}

	public static List<JSONObject> getOfferList(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		List<JSONObject> offersList = new ArrayList<JSONObject>();
		JSONArray jaTodayOffers;
		try {
			jaTodayOffers = new JSONArray(sp.getString("todayOffers",new JSONArray().toString()));
			for(int i=0;i<jaTodayOffers.length();i++){
				// Each element is cast straight to JSONObject; the list is empty when nothing is
				// stored, and holds whatever was added before a parse failure.
				offersList.add((JSONObject) jaTodayOffers.get(i));
			}
			return offersList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return offersList;

	}

}
