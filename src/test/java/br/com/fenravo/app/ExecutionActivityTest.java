/*
 * Exercises the order execution screen on order 101 from the backend data. abre logs in, writes
 * the preferences an accepted offer leaves behind and opens the screen. fix delivers location
 * broadcasts to the receiver the screen registered. Node indexes map to the screen as 0 origin, 1
 * and 2 the stops, and 3 the destination. What the screen sent is read back from the backend's
 * node lists through nos and conta. avanca moves the looper clock to reach timed behaviour.
 */
package br.com.fenravo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import br.com.fenravo.util.ExSSLSocketFactory;
import br.com.fenravo.util.GeoFenceHandler;
import br.com.fenravo.util.Parameters;
import br.com.fenravo.util.WSHandler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ExecutionActivityTest extends AppTestBase {

	/**
	 * A point outside every node's fence in these tests: fixes here record departures, and as the
	 * stored last location it is where the first route starts.
	 */
	private static final double[] LONGE = {-23.53, -46.62};
	private static final String RUA1 = "Rua Barão de Itapetininga, 255";

	private ActivityController<ExecutionActivity> c;
	private ExecutionActivity a;

	private JSONArray nos() throws Exception {
		return ordem(101).getJSONObject("serviceOrderItem").getJSONArray("nodeList");
	}

	/** João logado, ordem 101 aceita (prefs como OfferActivity grava) e a tela de execução aberta. */
	private void abre() throws Exception {
		login(EMAIL, SENHA, false);
		// On the backend the order is assigned to courier 1 with status 2 before the screen loads
		// it.
		JSONObject o = ordem(101).put("deliveryAgent_id", 1).put("status", 2);
		// acceptTime is now, so the stopwatch shows its starting text; lastLocation sits at LONGE
		// with accuracy 12.
		pref.edit().putString("lastLocation", local(LONGE[0], LONGE[1], 12)).putInt("status", 3)
				.putString("offer", o.getJSONObject("offer").toString())
				.putString("serviceOrderItem", o.getJSONObject("serviceOrderItem").toString())
				.putInt("acceptTimeId", 201).putLong("acceptTime", System.currentTimeMillis()).commit();
		c = Robolectric.buildActivity(ExecutionActivity.class).setup();
		a = c.get();
		espera();
	}

	private static String local(double lat, double lng, double acc) throws Exception {
		return new JSONObject().put("latitude", lat).put("longitude", lng).put("accuracy", acc).put("provider", "gps").toString();
	}

	private LatLng ll(int i) throws Exception {
		return new LatLng(nos().getJSONObject(i).getDouble("latitude"), nos().getJSONObject(i).getDouble("longitude"));
	}

	/**
	 * O broadcast do LocationReceiver em status 3, entregue ao receptor que a tela registrou. O Android passa a
	 * onReceive o contexto que registrou (a tela); o Robolectric passaria o ContextImpl de quem envia.
	 */
	private void fix(double lat, double lng, double acc) throws Exception {
		Intent i = new Intent("br.com.fenravo.LastLocationBroadcast").setPackage(app.getPackageName());
		List<BroadcastReceiver> r = shadowOf(app).getReceiversForIntent(i.putExtra("lastLocation", local(lat, lng, acc)));
		// Exactly one receiver must be registered: with none the screen is not listening, and with
		// two every fix would arrive twice.
		assertEquals(1, r.size());
		r.get(0).onReceive(a, i);
		// Waits for the web calls a fix may start, so the backend lists can be checked right
		// after.
		espera();
	}

	private void fix(int no) throws Exception {
		fix(ll(no).latitude, ll(no).longitude, 10);
	}

	private int conta(int no, String chave) throws Exception {
		JSONArray l = nos().getJSONObject(no).optJSONArray(chave);
		return l == null ? 0 : l.length();
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	private View parada(int i, int id) {
		return v(i == 1 ? R.id.execStop1 : R.id.execStop2).findViewById(id);
	}

	private String texto(View v) {
		return ((TextView) v).getText().toString();
	}

	private GoogleMap mapa() {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static void avanca(long ms) {
		// Moves the paused main looper's clock forward and runs whatever falls due, such as
		// stopwatch ticks and wait timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void detalhesEMapaDaOrdem() throws Exception {
		abre();
		assertEquals("OS n°201", texto(v(R.id.bOS)));
		assertEquals("Praça da Sé, 108 Loja 2\nSé\nSão Paulo", texto(v(R.id.tOrigem)));
		assertEquals("Procurar: Carla", texto(v(R.id.tOrigemPerson)));
		assertEquals("Retirar no balcão", texto(v(R.id.tOrigemObs)));
		assertEquals(View.VISIBLE, v(R.id.execStop1).getVisibility());
		assertEquals("1ª Parada:", texto(parada(1, R.id.tLabelStop)));
		assertEquals(RUA1 + " Sala 12\nRepública\nSão Paulo", texto(parada(1, R.id.tStop)));
		assertEquals(View.VISIBLE, v(R.id.execStop2).getVisibility());
		assertEquals("2ª Parada:", texto(parada(2, R.id.tLabelStop)));
		assertEquals("Procurar: Beatriz", texto(parada(2, R.id.tStopPerson)));
		assertEquals("Portaria", texto(parada(2, R.id.tStopObs)));
		assertEquals(View.GONE, v(R.id.execStop3).getVisibility());
		assertEquals("Avenida Paulista, 1578 5º andar\nBela Vista\nSão Paulo", texto(v(R.id.tPara)));
		assertEquals("Procurar: Eduardo", texto(v(R.id.tParaPerson)));
		assertEquals("Recepção, 5º andar", texto(v(R.id.tParaObs)));
		assertEquals("Livraria Sé", texto(v(R.id.tCliente)));
		assertEquals("Caixa (2),Envelope (1)", texto(v(R.id.tBundle)));
		// Built with String.format so the expected decimal separator follows the default locale,
		// as the screen's text does.
		assertEquals(String.format("%.1f km", 4.0), texto(v(R.id.tDistancia)));
		assertEquals("R$ 18,40", texto(v(R.id.tValor)));
		assertEquals(View.VISIBLE, v(R.id.tCronometro).getVisibility());
		assertEquals("Iniciando agora", texto(v(R.id.tCronometro)));

		v(R.id.bMapa).performClick();
		assertEquals(View.GONE, v(R.id.svDetalhes).getVisibility());
		v(R.id.bOS).performClick();
		assertEquals(View.VISIBLE, v(R.id.svDetalhes).getVisibility());

		List<MarkerOptions> m = mapa().getMarkers();
		assertEquals(4, m.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(ll(i), m.get(i).getPosition());
			// Nodes 0 to 2 use the icons number_0 to number_2, and the destination, node 3, uses
			// markerend.
			assertEquals(i == 3 ? R.drawable.markerend : a.getResources().getIdentifier("number_" + i, "drawable",
					a.getPackageName()), m.get(i).getIcon().getResourceId());
		}
		// The stop marker's title is only the street and number, without the complement shown in
		// the details.
		assertEquals(RUA1, m.get(1).getTitle());
		List<PolylineOptions> rotas = mapa().getPolylines();
		assertEquals(4, rotas.size());
		List<LatLng> pontos = new ArrayList<LatLng>();
		// Routes run point to point from the stored last location, so route i goes from pontos[i]
		// to node i.
		pontos.add(new LatLng(LONGE[0], LONGE[1]));
		for (int i = 0; i < 4; i++) {
			pontos.add(ll(i));
			LatLng de = pontos.get(i), ate = ll(i);
			List<LatLng> p = rotas.get(i).getPoints();
			// Each route has eight points: the start first, at index 3 a corner with the
			// destination's latitude and the start's longitude, and the destination last.
			assertEquals(8, p.size());
			assertEquals(de, p.get(0));
			assertEquals(new LatLng(ate.latitude, de.longitude), p.get(3));
			assertEquals(ate, p.get(7));
		}
		// Bounding box over the last location and all four nodes; the camera has to sit at its
		// centre.
		double s = 0, n = -90, w = 0, e = -180;
		for (LatLng p : pontos) {
			s = Math.min(s, p.latitude);
			n = Math.max(n, p.latitude);
			w = Math.min(w, p.longitude);
			e = Math.max(e, p.longitude);
		}
		LatLng centro = mapa().getCameraPosition().target;
		assertEquals((s + n) / 2, centro.latitude, 1e-9);
		assertEquals((w + e) / 2, centro.longitude, 1e-9);
	}

	@Test
	public void cronometroParaQuandoATelaFecha() throws Exception {
		abre();
		TextView t = (TextView) v(R.id.tCronometro);
		// Cleared so a rewrite by the stopwatch shows up: after 30 s it writes the same starting
		// text again.
		t.setText("");
		avanca(30000);
		assertEquals("Iniciando agora", texto(t));
		// After destroy nothing rewrites the text, so the screen has removed its stopwatch
		// callbacks.
		c.pause().stop().destroy();
		t.setText("");
		avanca(30000);
		assertEquals("", texto(t));
	}

	@Test
	public void ofertaIncompletaENoSemEnderecoAindaMostramAOrdem() throws Exception {
		ordem(101).getJSONObject("offer").remove("timeToResponse");
		nos().getJSONObject(2).remove("address");
		abre();
		assertEquals("OS n°201", texto(v(R.id.bOS)));
		assertEquals("Praça da Sé, 108 Loja 2\nSé\nSão Paulo", texto(v(R.id.tOrigem)));
		// Missing address parts become empty strings while the separators stay, which gives
		// exactly this text.
		assertEquals(",  \n\n", texto(parada(2, R.id.tStop)));
		assertEquals(4, mapa().getMarkers().size());
	}

	@Test
	public void chegaEsperaESaiDaParada() throws Exception {
		abre();
		// Arriving at node 1 posts one arrival and shows both done buttons, each tagged with the
		// node index.
		fix(1);
		assertEquals(1, conta(1, "arrivals"));
		assertEquals(View.VISIBLE, v(R.id.bNodeDone).getVisibility());
		assertEquals(1, v(R.id.bNodeDone).getTag());
		assertEquals(View.VISIBLE, parada(1, R.id.bNodeDone2).getVisibility());
		assertEquals(1, parada(1, R.id.bNodeDone2).getTag());
		// 1,500,000 ms is 25 minutes. The long-wait button is still hidden then and visible one
		// second later, so its threshold lies between those two times.
		avanca(1500000);
		assertEquals(View.GONE, v(R.id.bNodeWaitingTime).getVisibility());
		avanca(1000);
		assertEquals(View.VISIBLE, v(R.id.bNodeWaitingTime).getVisibility());

		fix(LONGE[0], LONGE[1], 10);
		assertEquals(1, conta(1, "departures"));
		assertEquals(View.GONE, v(R.id.bNodeDone).getVisibility());
		assertEquals(View.GONE, parada(1, R.id.bNodeDone2).getVisibility());
		assertEquals(View.GONE, v(R.id.bNodeWaitingTime).getVisibility());
	}

	@Test
	public void cercaIgnoraFixRuimIdaEVoltaEParadasVizinhas() throws Exception {
		// The destination is moved onto the origin, so one place is both the first and the last
		// node.
		nos().getJSONObject(3).put("latitude", ll(0).latitude).put("longitude", ll(0).longitude);
		// Stop 2 is moved 0.0003° of latitude from stop 1, about 33 m, so one fix falls inside
		// both fences.
		nos().getJSONObject(2).put("latitude", ll(1).latitude - 0.0003).put("longitude", ll(1).longitude);
		abre();
		// A fix with 50 m accuracy at stop 1 is ignored: no arrival is posted and no done button
		// appears.
		fix(ll(1).latitude, ll(1).longitude, 50);
		assertEquals(0, conta(1, "arrivals"));
		assertEquals(View.GONE, v(R.id.bNodeDone).getVisibility());

		fix(0);
		assertEquals(1, conta(0, "arrivals"));
		// The first visit to the shared place counts only for the origin.
		assertEquals(0, conta(3, "arrivals"));
		fix(LONGE[0], LONGE[1], 10);
		assertEquals(1, conta(0, "departures"));
		fix(0);
		// Coming back after leaving counts as arriving at the destination, and the origin gets no
		// second arrival.
		assertEquals(1, conta(3, "arrivals"));
		assertEquals(1, conta(0, "arrivals"));

		fix(1);
		assertEquals(1, conta(1, "arrivals"));
		assertEquals(1, conta(2, "arrivals"));
		fix(LONGE[0], LONGE[1], 10);
		assertEquals(1, conta(1, "departures"));
		assertEquals(1, conta(2, "departures"));
		assertEquals(View.GONE, parada(2, R.id.bNodeDone2).getVisibility());
	}

	@Test
	public void marcaParadaFeitaComESemEspera() throws Exception {
		abre();
		fix(1);
		v(R.id.bNodeDone).performClick();
		AlertDialog d = dialogo();
		// The confirm dialog takes its title from the stop's street and number, and its negative
		// button confirms.
		assertEquals(RUA1, shadowOf(d).getTitle());
		assertEquals("Confirmar", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		assertTrue(nos().getJSONObject(1).getLong("dateDone") > 0);
		// The stop was done right after arriving, so timeInNode stays 0.
		assertEquals(0, nos().getJSONObject(1).getInt("timeInNode"));
		assertEquals(View.VISIBLE, parada(1, R.id.layoutNodeDone).getVisibility());
		assertEquals(View.GONE, v(R.id.bNodeDone).getVisibility());
		MarkerOptions feito = mapa().getMarkers().get(4);
		assertEquals(R.drawable.node_done, feito.getIcon().getResourceId());
		assertEquals(ll(1), feito.getPosition());

		fix(2);
		assertEquals(2, v(R.id.bNodeDone).getTag());
		// This is past the long-wait threshold, so confirming brings up a second dialog about the
		// wait.
		avanca(1501000);
		parada(2, R.id.bNodeDone2).performClick();
		dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		d = dialogo();
		assertEquals("Tempo longo de espera?", shadowOf(d).getTitle());
		((Spinner) shadowOf(d).getView()).setSelection(8);
		// Spinner position 8 is stored as timeInNode 70.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		assertEquals(70, nos().getJSONObject(2).getInt("timeInNode"));
		assertEquals(View.VISIBLE, parada(2, R.id.layoutNodeDone).getVisibility());
	}

	private AlertDialog finalizar(String comentario) {
		v(R.id.bCancelar).performClick();
		// Cancel offers a list. Item 1 leads to a reason dialog with "Outro motivo" preselected at
		// position 3 and a comment field with id 666.
		shadowOf(dialogo()).clickOnItem(1);
		AlertDialog d = dialogo();
		assertEquals(3, d.getListView().getCheckedItemPosition());
		assertEquals("Outro motivo", d.getListView().getAdapter().getItem(3));
		EditText t = (EditText) d.findViewById(666);
		// With null the field keeps whatever the screen filled in, which is how the saved comment
		// is read back.
		if (comentario != null) t.setText(comentario);
		return d;
	}

	@Test
	public void finalizaComProblemas() throws Exception {
		abre();
		AlertDialog d = finalizar("Cliente demorou");
		assertEquals("Finalizar", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		JSONObject o = ordem(101);
		// Backend status 3 closes the order. Type 1 with the preselected option 3 gives detail 7,
		// as in the table test, and the preference status drops back to 1.
		assertEquals(3, o.getInt("status"));
		assertEquals(1, o.getInt("closedType"));
		assertEquals(7, o.getInt("closedTypeDetail"));
		assertEquals("Cliente demorou", o.getString("closedMessage"));
		assertEquals(1, pref.getInt("status", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void falhaAoFinalizarGuardaComentario() throws Exception {
		abre();
		Backend.stop();
		finalizar("Portaria fechada").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		Backend.start();
		assertEquals("A conexão falhou!", shadowOf(dialogo()).getTitle());
		assertFalse(a.isFinishing());
		// The order stays at status 2, the comment is kept in lastComment, and reopening the
		// dialog fills it back in.
		assertEquals(2, ordem(101).getInt("status"));
		assertEquals("Portaria fechada", pref.getString("lastComment", ""));
		assertEquals("Portaria fechada", ((EditText) finalizar(null).findViewById(666)).getText().toString());
	}

	@Test
	public void tabelaDoDetalheDeFechamento() {
		// Each row is {type, option, expected detail}; for example, type 2 with option 3 gives 2.
		// Unknown types, and options past the end of a type's list, give 0, as {0,99}, {1,4},
		// {2,6} and {3,0} show.
		int[][] t = {{0, 99, 0}, {1, 0, 1}, {1, 1, 2}, {1, 2, 3}, {1, 3, 7}, {1, 4, 0}, {2, 0, 4}, {2, 1, 5}, {2, 2, 6},
				{2, 3, 2}, {2, 4, 3}, {2, 5, 7}, {2, 6, 0}, {3, 0, 0}};
		for (int[] c : t)
			assertEquals(c[2], Parameters.getCloseTypeDetail(c[0], c[1]));
	}

	@Test
	public void menuLigaParaCentral() throws Exception {
		abre();
		pref.edit().putString("callCenterNumber", "01155500100").commit();
		shadowOf(a).clickMenuItem(R.id.callcenterExec);
		Intent i = proxima(a);
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:01155500100", i.getDataString());
	}

	@Test
	public void clienteHttpsUsaExSSLNa443() {
		Scheme s = ((DefaultHttpClient) WSHandler.getHttpsClient(new DefaultHttpClient())).getConnectionManager()
				.getSchemeRegistry().getScheme("https");
		assertEquals(443, s.getDefaultPort());
		assertTrue(s.getSocketFactory() instanceof ExSSLSocketFactory);
	}

	@Test
	public void cercaIncluiORaio() throws Exception {
		LatLng c = new LatLng(-23.5505, -46.6333);
		float[] d = new float[1];
		// d is the distance in metres across 0.001° of latitude, about 111 m.
		android.location.Location.distanceBetween(-23.5515, -46.6333, c.latitude, c.longitude, d);
		String p = local(-23.5515, -46.6333, 10);
		assertTrue(GeoFenceHandler.isInside(local(c.latitude, c.longitude, 10), c, 0));
		// Rounding d up keeps the point inside and rounding it down puts it outside, so the
		// boundary holds to the metre.
		assertTrue(GeoFenceHandler.isInside(p, c, (int) Math.ceil(d[0])));
		assertFalse(GeoFenceHandler.isInside(p, c, (int) Math.floor(d[0])));
	}
}
