/*
 * Holds one stop of a delivery route: its position, contact person, instructions, postal address,
 * a done flag and a geofence status. The String constructor parses one JSON node and reads each
 * key in its own try block, so a missing or malformed key blanks only that field and never stops
 * the rest. The (lat, lng) constructor fills only the position. After construction the object is a
 * mutable holder, and a few getters build display text from its fields.
 */
package br.com.fenravo.bean;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Node { 
	
	/**
	 * Codes held in geofenceStatus. The parsing constructor starts every node at
	 * GEOFENCE_NEVER_REACHED, and afterwards the field changes only through setGeofenceStatus.
	 */
	public static int GEOFENCE_NEVER_REACHED = 0;
	public static int GEOFENCE_INSIDE = 1; 
	public static int GEOFENCE_ALREADY_REACHED = 2; 

	
	private int nodeId;
	private int seq;
	private LatLng latlng;
	private String personName;
	private String personTel;
	private String personEmail;
	private String instructions;
	private String street;
	private String number;
	private String complement;
	private String city;
	private String state;
	private String neighborhood;
	private boolean done = false;
	
	private int geofenceStatus;
	
	
	/**
	 * Builds a node from coordinates alone, so every text field stays null and geofenceStatus
	 * keeps the int default 0, which equals GEOFENCE_NEVER_REACHED.
	 */
	public Node(double lat, double lng){
		
		this.latlng = new LatLng(lat,lng);
		
	}
	
	public Node(String jsonNode){
		
		JSONObject jObj = null;
		
		//seq
		try {
			// When seq, id or the coordinates are absent, their catches only log, so seq and
			// nodeId stay 0 and latlng stays null.
			jObj = new JSONObject(jsonNode);
			this.seq = jObj.getInt("seq");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//id
		try {
			this.nodeId = jObj.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		//latitude
		try {
			this.latlng = new LatLng(jObj.getDouble("latitude"),jObj.getDouble("longitude"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		//personName
		try {
			this.personName = jObj.getString("personName");
			// The literal text "null" counts as no name and becomes "", so getPersonNameFriendly
			// returns "" rather than "Procurar: null".
			if("null".equals(this.personName)){
				throw new JSONException("personName null");
			}
		} catch (JSONException e) {				
			this.personName = "";
			e.printStackTrace();
		}
		
		
		//personTel
		try {
			// Unlike personName, a "null" text here is kept as it is; only a missing key gives "".
			this.personTel = jObj.getString("personTel");
		} catch (JSONException e) {				
			this.personTel = "";
			e.printStackTrace();
		}
		
		//personEmail
		try {
			this.personEmail = jObj.getString("personEmail");
		} catch (JSONException e) {				
			this.personEmail = "";
			e.printStackTrace();
		}
		
		//instructions
		try {
			this.instructions = jObj.getString("instructions");
			if("null".equals(this.instructions)){
				throw new JSONException("instructions null");
	         }
		} catch (JSONException e) {				
			this.instructions = "";
			e.printStackTrace();
		}
		
		//done
		try {				
			// Any positive dateDone marks the node done; 0, a negative value, a missing key or a
			// non-integer value leaves it false.
			final int dateDone = jObj.getInt("dateDone");
			if(dateDone>0){
				Log.d("0i0","passando aqui:"+jObj.getString("dateDone"));
				this.done = true;
			}
				
		} catch (JSONException e) {				
			this.done = false;
			e.printStackTrace();
		}

		//sem endereço, cada campo do endereço fica vazio
		JSONObject jObjAd = new JSONObject();
		try {				
			// If "address" exists but one of its keys is missing, only that field becomes ""; each
			// later key is still read from the same address object.
			jObjAd= jObj.getJSONObject("address");
			this.street = jObjAd.getString("street");
		} catch (JSONException e) {				
			street = "";
			e.printStackTrace();
		}
		
		//number
		try {
			this.number = jObjAd.getString("streetNumber");
		} catch (JSONException e) {				
			number = "";
			e.printStackTrace();
		}
		
		//complement
		try {
			this.complement = jObjAd.getString("complement");
		} catch (JSONException e) {				
			complement = "";
			e.printStackTrace();
		}
		//city
		try {
			this.city = jObjAd.getString("city");
		} catch (JSONException e) {				
			city = "";
			e.printStackTrace();
		}
		//state
		try {
			this.state = jObjAd.getString("state");
		} catch (JSONException e) {				
			state = "";
			e.printStackTrace();
		}
					
		//neighborhood
		try {
			// A missing neighborhood gives "", while the text "null" gives the visible placeholder
			// "(bairro não definido)", so the two cases display differently.
			this.neighborhood = jObjAd.getString("neighborhood");
			if("null".equals(this.neighborhood)){
				this.neighborhood = "(bairro não definido)";
			}
		} catch (JSONException e) {				
			neighborhood = "";
			e.printStackTrace();
		}
		
		
		this.geofenceStatus = GEOFENCE_NEVER_REACHED;
		
	}


	public int getNodeId() {
		return nodeId;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public LatLng getLatlng() {
		return latlng;
	}

	public void setLatlng(LatLng latlng) {
		this.latlng = latlng;
	}

	public String getPersonName() {
		return personName;
	}
	
	/**
	 * Prefixes a non-empty name for display, e.g. "Portaria" becomes "Procurar: Portaria"; an
	 * empty name is returned unchanged.
	 */
	public String getPersonNameFriendly() {
		return !"".equals(personName) ? "Procurar: "+personName : personName;
	}


	public void setPersonName(String personName) {
		this.personName = personName;
	}


	public String getPersonTel() {
		return personTel;
	}


	public void setPersonTel(String personTel) {
		this.personTel = personTel;
	}


	public String getPersonEmail() {
		return personEmail;
	}


	public void setPersonEmail(String personEmail) {
		this.personEmail = personEmail;
	}


	/**
	 * Writes the value to the debug log on every call.
	 */
	public String getInstructions() {
		Log.d("acc", "insctuctins: "+this.instructions);
		return this.instructions;
	}


	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}


	public String getStreet() {
		return street;
	}


	public void setStreet(String street) {
		this.street = street;
	}


	public String getNumber() {
		return number;
	}


	public void setNumber(String number) {
		this.number = number;
	}


	public String getComplement() {
		return complement;
	}


	public void setComplement(String complement) {
		this.complement = complement;
	}


	public String getCity() {
		return city;
	}


	public void setCity(String city) {
		this.city = city;
	}


	public String getState() {
		return state;
	}


	public void setState(String state) {
		this.state = state;
	}


	public int getGeofenceStatus() {
		
		return geofenceStatus;
	}


	public void setGeofenceStatus(int geofenceStatus) {
		this.geofenceStatus = geofenceStatus;
	}


	public boolean isDone() {
		return done;
	}


	public void setDone(boolean done) {
		this.done = done;
	}
	
	/**
	 * Joins street and number with a comma, e.g. "Rua A" and "10" give "Rua A, 10"; when both are
	 * "" the result is ", ".
	 */
	public String getStreetAndNumber(){
		return street+", "+number;
	}
	
	public String getNeighborhood(){
		return neighborhood;
	}
	
}
