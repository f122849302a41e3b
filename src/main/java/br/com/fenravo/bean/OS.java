/*
 * Builds one delivery offer from two JSON strings. The offer string supplies the id, the agent
 * value and the response time. The service-order item supplies the item id, distance, client name,
 * route nodes and bundles. Nodes are parsed into Node objects, sorted by seq, and the first and
 * last are compared to decide whether the route returns to its start.
 */
package br.com.fenravo.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OS {	
	
	private int itemId;
	private int offerId;
	private double distance;
	private double offerValueForDeliveryAgent;
	private int offerTimeToResponse;
	private String clientName;
	private List<Node> nodeList;
	private List<Bundle> bundleList;
	private boolean idaVolta;
	/**
	 * Starts as an empty object, so when the item string cannot be parsed the clientName lookup at
	 * the end still has an object to query and falls back to "".
	 */
	private JSONObject joServiceOrderItem = new JSONObject();
	
	

	public OS(String jsonOffer,String jsonServiceOrderItem){
			
		this.nodeList = new ArrayList<Node>();
		this.bundleList = new ArrayList<Bundle>();
		
		JSONObject joOffer;
		try {
			
			joOffer = new JSONObject(jsonOffer);
			
			this.setOfferId(joOffer.getInt("id"));
			this.offerValueForDeliveryAgent = joOffer.getDouble("valueForDeliveryAgent");
			this.offerTimeToResponse =  joOffer.getInt("timeToResponse");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//a OS é lida mesmo quando falta um campo da oferta
		try {
			this.joServiceOrderItem = new JSONObject(jsonServiceOrderItem);
			
			this.setItemId(this.joServiceOrderItem.getInt("id"));
			this.distance =  this.joServiceOrderItem.getDouble("distance");
			
			// A JSONException ends this whole block. For example, a missing "bundles" key leaves
			// the nodes already added but unsorted, and idaVolta false.
			JSONArray jaNodes = this.joServiceOrderItem.getJSONArray("nodeList");
			int i;
			for(i = 0; i<jaNodes.length();i++){			
				this.nodeList.add(new Node(jaNodes.getJSONObject(i).toString()));
			}
			
			JSONArray jaBundles = this.joServiceOrderItem.getJSONArray("bundles");
			for(i = 0; i<jaBundles.length();i++){			
				this.bundleList.add(new Bundle(jaBundles.getJSONObject(i).toString()));
			}
			
			// Sorts ascending by seq; Collections.sort is stable, so nodes with equal seq keep
			// their JSON order.
			Collections.sort(this.nodeList, new Comparator() {
			    @Override
			    public int compare(Object o1, Object o2) {
			        Node n1 = (Node) o1;
			        Node n2 = (Node) o2;
			        return n1.getSeq() < n2.getSeq() ? -1 : n1.getSeq() > n2.getSeq() ? 1 : 0;
			    }
			});
			
			// IDA E VOLTA
			this.idaVolta = false;
			// A round trip needs more than two nodes, with the first and last (after sorting) at
			// exactly equal coordinates. Seq 1, 2, 3 with stops 1 and 3 at one point gives true,
			// while two nodes at one point give false.
			if(this.nodeList.size()>2 && 
					this.nodeList.get(0).getLatlng().latitude == this.nodeList.get(this.nodeList.size()-1).getLatlng().latitude &&
					this.nodeList.get(0).getLatlng().longitude == this.nodeList.get(this.nodeList.size()-1).getLatlng().longitude
					)
				idaVolta = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.clientName = this.joServiceOrderItem.getString("clientName");
		} catch (JSONException e){
			this.clientName = "";
			e.printStackTrace();
		}

	}

	
	public int getOfferTimeToResponse() {
		return offerTimeToResponse;
	}
	
	/**
	 * Truncates to two decimals and uses a comma, e.g. 15.789 gives "R$ 15,78" and 15.5 gives "R$
	 * 15,50".
	 */
	public String getOfferValueForDeliveryAgent() {
		BigDecimal decimal = BigDecimal.valueOf(this.offerValueForDeliveryAgent).setScale(2, BigDecimal.ROUND_DOWN);				
		return ("R$ "+decimal).replace(".", ",");
		
	}
	
	/**
	 * Rounds to one decimal with the default locale's separator, e.g. 3.46 gives "3.5 km" or "3,5
	 * km".
	 */
	public String getDistanceFriendly() {		
		return String.format("%.1f", this.distance)+" km";		
	}
	
	public List<Node> getNodeList(){
		return this.nodeList;
	}
	
	public boolean isIdaVolta(){
		return this.idaVolta;
	}
	
	public String getIdaVoltaFriendly(){
		return this.idaVolta ? "Ida e volta" : "Apenas ida";
	}
	
	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getOfferId() {
		return offerId;
	}

	public void setOfferId(int offerId) {
		this.offerId = offerId;
	}
	
	public List<Bundle> getBundleList(){
		return this.bundleList;
	}

	public String getClientName() {
		return clientName;
	}


}
