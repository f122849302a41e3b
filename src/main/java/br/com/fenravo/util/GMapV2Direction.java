/*
 * Gets a route between two points from the public directions service as XML and flattens it into a
 * list of points. getDocument builds the request, fetches it and parses the reply. getDirection
 * then walks the step elements and reads each step's start and end coordinates through getLatLng.
 * A failed fetch gives null, and getDirection turns that into an empty list, so the two calls can
 * be chained without a null check.
 */
package br.com.fenravo.util;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rota entre dois pontos pelo serviço de direções (XML).
 */
public class GMapV2Direction {

	public Document getDocument(LatLng start, LatLng end, String mode){
		// Coordinates are written as plain decimal text, and mode is passed through unchanged.
		String url = "http://maps.googleapis.com/maps/api/directions/xml?"
				+ "origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&mode=" + mode;
		try {
			InputStream in = new URL(url).openStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				// Closed in finally, so the stream is released even when parsing throws.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pontos da rota em ordem: início e fim de cada trecho (step). Sem documento, nenhum ponto.
	 */
	public ArrayList<LatLng> getDirection(Document doc){
		ArrayList<LatLng> pontos = new ArrayList<LatLng>();
		if(doc == null)
			return pontos;
		NodeList steps = doc.getElementsByTagName("step");
		// Each step adds two points, so three steps give six.
		for(int i = 0; i < steps.getLength(); i++){
			Element step = (Element) steps.item(i);
			pontos.add(getLatLng(step, "start_location"));
			pontos.add(getLatLng(step, "end_location"));
		}
		return pontos;
	}

	private LatLng getLatLng(Element step, String tag){
		Element local = (Element) step.getElementsByTagName(tag).item(0);
		return new LatLng(Double.parseDouble(local.getElementsByTagName("lat").item(0).getTextContent()),
				Double.parseDouble(local.getElementsByTagName("lng").item(0).getTextContent()));
	}

}
