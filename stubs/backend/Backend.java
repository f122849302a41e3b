/*
 * Runs two loopback servers over one JSON document that is loaded from the data file: start binds
 * both once and returns that same instance until stop, and reset reloads the file, which also
 * clears every session. Each API call is a POST whose path picks a handler in route. Every handler
 * except login needs a token that login hands out in the FenravoIdle header. Handlers read and
 * change the shared document while holding its lock, so their changes last until the next reload,
 * and a Fail becomes its HTTP status. An order in status 1 with no courier is offered through the
 * location upload, accepting it sets status 2, and closing its item sets status 3. The GET server
 * returns PNG files from the mmfotos folder beside the data file. It also returns a directions XML
 * built from the origin and destination parameters.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (JSON over POST, HTTPS on 127.0.0.1:8081), its photo server and the
 * directions service (GET on 127.0.0.1:80), working on the data file stubs/backend/data.json. The
 * HTTPS key is the one of the keystore that the build makes (system property backend.keystore).
 */
public class Backend {

	static final String[] PATHS = {"Tracking/OnLineStatus/On", "Tracking/OnLineStatus/Off", "Tracking/GeoLocation/add",
			"ServiceOrder/DeliveryServiceOrder/Offer/response", "ServiceOrder/DeliveryServiceOrder/jobDone",
			"ServiceOrder/DeliveryServiceOrder/closeServiceOrderItem", "Messaging/reportNearNode",
			"DeliveryAgent/getServiceOrderByDate"};
	static final String[] SETTINGS = {"deliveryAgentMessage", "geofenceRadius", "callCenterNumber", "deliveryAgentTimeout",
			"nodeToleranceTime"};
	static final Map<String, Integer> sessions = Collections.synchronizedMap(new HashMap<String, Integer>());
	static Backend instance;
	static JSONObject data;
	static Path dir;
	HttpServer api, web;

	/** An answer other than 200, written as {"errorMessage": ...} (or plain text on port 80). */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static synchronized Backend start() {
		if (instance != null) return instance;
		data();
		Backend b = new Backend();
		try {
			b.api = serve(8081, b::api, true);
			b.web = serve(80, b::web, false);
		} catch (IOException e) {
			if (b.api != null) b.api.stop(0);
			throw new RuntimeException("cannot bind 127.0.0.1:8081 and :80", e);
		}
		return instance = b;
	}

	public static synchronized void stop() {
		if (instance == null) return;
		instance.api.stop(0);
		instance.web.stop(0);
		instance = null;
	}

	public static synchronized void reset() {
		data = null;
		data();
	}

	public static synchronized JSONObject data() {
		if (data == null) load();
		return data;
	}

	public static void main(String[] args) {
		start();
		System.out.println("Backend stand-in on https://127.0.0.1:8081 and http://127.0.0.1:80, data " + dir.resolve("data.json"));
	}

	/** A server on 127.0.0.1: HTTPS with the key of backend.keystore when tls, else HTTP. */
	public static HttpServer serve(int port, HttpHandler h, boolean tls) throws IOException {
		InetSocketAddress a = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer s = tls ? HttpsServer.create(a, 0) : HttpServer.create(a, 0);
		if (tls) ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl()));
		s.createContext("/", h);
		s.start();
		return s;
	}

	static SSLContext ssl() throws IOException {
		char[] pass = "fenravo".toCharArray();
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "target/backend.p12")))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			return c;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Reads the data file, turns acceptedMonthsAgo/acceptedDay into dateAccepted and forgets all sessions. */
	static void load() {
		Path f = Paths.get(System.getProperty("backend.data", "stubs/backend/data.json")).toAbsolutePath();
		try {
			JSONObject d = new JSONObject(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
			long now = System.currentTimeMillis();
			for (JSONObject o : list(d, "serviceOrders")) {
				if (!o.has("acceptedMonthsAgo")) continue;
				Calendar c = Calendar.getInstance();
				int today = c.get(Calendar.DAY_OF_MONTH), day = o.optInt("acceptedDay", 1);
				c.add(Calendar.MONTH, -o.getInt("acceptedMonthsAgo"));
				c.set(Calendar.DAY_OF_MONTH, Math.min(day, o.getInt("acceptedMonthsAgo") == 0 ? today : 28));
				c.set(Calendar.HOUR_OF_DAY, 10);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				o.put("dateAccepted", Math.min(c.getTimeInMillis(), now));
			}
			data = d;
			dir = f.getParent();
			sessions.clear();
		} catch (IOException | JSONException e) {
			throw new RuntimeException("cannot load " + f, e);
		}
	}

	static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	static JSONArray array(JSONObject o, String key) throws JSONException {
		if (!(o.opt(key) instanceof JSONArray)) o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	static boolean mine(JSONObject order, int courier) {
		return order.optInt("deliveryAgent_id", 0) == courier;
	}

	/** The courier's order in progress (status 2), or null. */
	static JSONObject current(JSONObject d, int courier) throws JSONException {
		for (JSONObject o : list(d, "serviceOrders"))
			if (mine(o, courier) && o.optInt("status") == 2) return o;
		return null;
	}

	/** A copy of the order's item with its offer's valueForDeliveryAgent. */
	static JSONObject item(JSONObject order) throws JSONException {
		return new JSONObject(order.getJSONObject("serviceOrderItem").toString()).put("valueForDeliveryAgent",
				order.getJSONObject("offer").get("valueForDeliveryAgent"));
	}

	/** The node of one of the courier's orders (only the one in progress if current), else 404. */
	static JSONObject node(JSONObject d, int courier, long id, boolean current) throws JSONException {
		for (JSONObject o : list(d, "serviceOrders"))
			if (mine(o, courier) && (!current || o.optInt("status") == 2))
				for (JSONObject n : list(o.getJSONObject("serviceOrderItem"), "nodeList"))
					if (n.getLong("id") == id) return n;
		throw new Fail(404, "Node not found");
	}

	void api(HttpExchange x) throws IOException {
		int code = 200;
		String out;
		try {
			if (!"POST".equals(x.getRequestMethod())) throw new Fail(405, "Method not allowed");
			String body = new String(read(x.getRequestBody()), StandardCharsets.UTF_8).trim();
			JSONObject b = body.isEmpty() ? new JSONObject() : new JSONObject(body), d = data();
			synchronized (d) {
				out = route(x, x.getRequestURI().getPath(), b, d).toString();
			}
		} catch (Fail e) {
			code = e.code;
			out = "{\"errorMessage\":" + JSONObject.quote(e.getMessage()) + "}";
		} catch (JSONException e) {
			code = 400;
			out = "{\"errorMessage\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			out = "{\"errorMessage\":\"Internal error\"}";
		}
		send(x, code, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
	}

	Object route(HttpExchange x, String path, JSONObject b, JSONObject d) throws JSONException {
		String p = path.startsWith("/fenravo/app/") ? path.substring(13) : path;
		if (p.equals("Security/login")) return login(x, b, d);
		int k = Arrays.asList(PATHS).indexOf(p);
		if (k < 0) throw new Fail(404, "Not found");
		String token = x.getRequestHeaders().getFirst("FenravoIdle");
		Integer id = token == null ? null : sessions.get(token);
		JSONObject c = null;
		for (JSONObject o : list(d, "couriers"))
			if (id != null && o.optInt("id") == id) c = o;
		if (c == null) throw new Fail(401, "Session does not exist");
		long now = System.currentTimeMillis();
		JSONObject ok = new JSONObject();
		switch (k) {
		case 0:
		case 1:
			c.put("online", k == 0);
			return ok;
		case 2: {
			JSONArray fixes = b.optJSONArray("locationList"), all = array(c, "locations");
			for (int i = 0; fixes != null && i < fixes.length(); i++)
				all.put(fixes.get(i));
			JSONObject s = d.getJSONObject("settings");
			for (String key : SETTINGS)
				ok.put(key, s.opt(key));
			if (c.optBoolean("online") && current(d, id) == null)
				for (JSONObject o : list(d, "serviceOrders"))
					if (o.optInt("status") == 1 && o.isNull("deliveryAgent_id") && !rejected(o, id))
						return ok.put("offer", o.get("offer")).put("serviceOrderItem", o.get("serviceOrderItem"));
			return ok;
		}
		case 3: {
			JSONObject o = null;
			for (JSONObject s : list(d, "serviceOrders"))
				if (s.getJSONObject("offer").getLong("id") == b.getLong("offer_id")) o = s;
			if (o == null) throw new Fail(404, "Offer not found");
			int status = o.optInt("status");
			if (b.getBoolean("response")) {
				if (mine(o, id) && status == 2) return ok;
				if (status != 1 || !o.isNull("deliveryAgent_id")) throw new Fail(409, "Offer no longer available");
				o.put("deliveryAgent_id", id).put("status", 2).put("dateAccepted", now);
			} else {
				if (status < 3 && (mine(o, id) || o.isNull("deliveryAgent_id"))) {
					o.put("status", 1).remove("deliveryAgent_id");
					o.remove("dateAccepted");
				}
				if (!rejected(o, id)) array(o, "rejectedBy").put(id);
			}
			return ok;
		}
		case 4:
			// Seconds, not ms: the app reads dateDone with getInt and takes it as done when > 0.
			node(d, id, b.getLong("nodeId"), true).put("dateDone", now / 1000).put("timeInNode", b.opt("timeInNode"));
			return ok;
		case 5:
			for (JSONObject o : list(d, "serviceOrders"))
				if (mine(o, id) && o.getJSONObject("serviceOrderItem").getLong("id") == b.getLong("serviceOrderItem_id")) {
					o.put("status", 3).put("closedType", b.opt("closedType")).put("closedTypeDetail", b.opt("closedTypeDetail"))
							.put("closedMessage", b.opt("closedMessage"));
					return ok;
				}
			throw new Fail(404, "Service order item not found");
		case 6:
			array(node(d, id, b.getLong("serviceOrderItemNodeId"), false), b.has("leaving") ? "departures" : "arrivals").put(now);
			return ok;
		default: {
			Calendar m = Calendar.getInstance();
			m.set(m.get(Calendar.YEAR), m.get(Calendar.MONTH), 1, 0, 0, 0);
			m.set(Calendar.MILLISECOND, 0);
			long from = b.has("initialDate") ? (long) b.getDouble("initialDate") : m.getTimeInMillis();
			m.add(Calendar.MONTH, 1);
			long to = b.has("finalDate") ? (long) b.getDouble("finalDate") : m.getTimeInMillis() - 1;
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject o : list(d, "serviceOrders")) {
				long t = o.optLong("dateAccepted", -1);
				if (mine(o, id) && t >= from && t <= to)
					l.add(new JSONObject().put("id", o.getJSONObject("serviceOrderItem").get("id"))
							.put("valueForDeliveryAgent", o.getJSONObject("offer").get("valueForDeliveryAgent")).put("dateAccepted", t)
							.put("status", o.opt("status")).put("closedType", o.isNull("closedType") ? JSONObject.NULL : o.get("closedType")));
			}
			Collections.sort(l, (p1, p2) -> Long.compare(p2.optLong("dateAccepted"), p1.optLong("dateAccepted")));
			return new JSONArray(l);
		}
		}
	}

	static boolean rejected(JSONObject order, int courier) {
		JSONArray a = order.optJSONArray("rejectedBy");
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optInt(i) == courier) return true;
		return false;
	}

	JSONObject login(HttpExchange x, JSONObject b, JSONObject d) throws JSONException {
		if (b.optInt("versionCode") < d.optInt("minVersionCode")) throw new Fail(403, "Update needed");
		JSONObject u = b.getJSONObject("user"), c = null;
		for (JSONObject o : list(d, "couriers"))
			if (o.optString("email").equalsIgnoreCase(u.optString("email").trim())) c = o;
		if (c == null || !c.optString("password").equals(u.optString("password")))
			throw new Fail(401, "Invalid e-mail or password");
		if ("suspended".equals(c.optString("state"))) throw new Fail(401, "User suspended");
		if ("pending".equals(c.optString("state"))) throw new Fail(401, "User authorization pending");
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, c.getInt("id"));
		x.getResponseHeaders().set("FenravoIdle", token);
		JSONObject r = new JSONObject().put("userName", c.get("name")).put("userType", c.get("userType"))
				.put("userType_id", c.get("id")).put("fileName", c.optString("fileName")), o = current(d, c.getInt("id"));
		if (b.optInt("versionCode") < d.optInt("latestVersionCode")) r.put("Warning", "There is a new version of your app.");
		return o == null ? r : r.put("currentServiceOrderItem", item(o));
	}

	void web(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath(), type = "text/plain; charset=utf-8";
		byte[] out;
		int code = 200;
		try {
			if (!"GET".equals(x.getRequestMethod())) throw new Fail(405, "Method not allowed");
			if (p.startsWith("/mmfotos/")) {
				Path f = dir.resolve("mmfotos").resolve(new File(p).getName());
				if (!f.toString().endsWith(".png") || !Files.isRegularFile(f)) throw new Fail(404, "Not found");
				out = Files.readAllBytes(f);
				type = "image/png";
			} else if (p.equals("/maps/api/directions/xml")) {
				out = directions(x.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				type = "application/xml; charset=utf-8";
			} else throw new Fail(404, "Not found");
		} catch (Fail e) {
			code = e.code;
			out = (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
		}
		send(x, code, type, out);
	}

	/** An L-shaped route: first along latitude, then along longitude, in two steps each. */
	static String directions(String query) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		double[] a = latLng(q.get("origin")), z = latLng(q.get("destination"));
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status><route><leg>");
		for (int k = 0; k < 4; k++)
			s.append("<step>").append(location("start", a, z, k)).append(location("end", a, z, k + 1)).append("</step>");
		return s.append("</leg></route></DirectionsResponse>\n").toString();
	}

	static String location(String tag, double[] a, double[] z, int k) {
		double lat = a[0] + (z[0] - a[0]) * Math.min(k, 2) / 2, lng = a[1] + (z[1] - a[1]) * Math.max(k - 2, 0) / 2;
		return String.format(Locale.ROOT, "<%s_location><lat>%.6f</lat><lng>%.6f</lng></%1$s_location>", tag, lat, lng);
	}

	static double[] latLng(String s) {
		try {
			String[] p = s.split(",");
			double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
			if (p.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180) return new double[] {lat, lng};
		} catch (RuntimeException e) {
			// falls through to 400
		}
		throw new Fail(400, "Bad origin or destination: " + s);
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			o.write(buf, 0, n);
		return o.toByteArray();
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
		x.close();
	}
}
