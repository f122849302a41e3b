/*
 * Holds one bundle of a service order, read from its JSON text when constructed and then only read
 * through the getters.
 */
package br.com.fenravo.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volume de uma OS (serviceOrderItem.bundles): tipo e quantidade.
 */
public class Bundle {

	private String type;
	private int quantity;

	public Bundle(String jsonBundle){

		JSONObject jObj = null;

		//type
		try {
			jObj = new JSONObject(jsonBundle);
			this.type = jObj.getString("type");
		} catch (JSONException e) {
			// A missing or non-string type becomes an empty string, so getType does not return
			// null in that case.
			this.type = "";
			e.printStackTrace();
		}

		//quantity
		try {
			// A missing quantity leaves the default 0.
			this.quantity = jObj.getInt("quantity");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getType() {
		return type;
	}

	public int getQuantity() {
		return quantity;
	}

}
