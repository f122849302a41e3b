/*
 * Follows tracking and offers from a GPS fix to the screens it opens. A fix reaches
 * LocationReceiver either through the alarm and LocationPoller or as a direct broadcast. It is
 * posted to Backend's GeoLocation/add, whose answer carries the settings saved in pref and, for an
 * online courier with no order in progress, an open offer that opens OfferActivity. The offer
 * tests then check the offer screen, its countdown, sound, vibration and motion gating, and what
 * accepting, refusing or timing out writes to Backend and pref. Time passes only by idling the
 * main looper, and Backend.stop/start wrap a step to force the failure paths.
 */
package br.com.fenravo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import backend.Backend;

import com.commonsware.cwac.locpoll.LocationPollerResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class TrackingOfferTest extends AppTestBase {

	/**
	 * Every media player created while OfferActivity runs, gathered by the listener set in
	 * oferta(), so the tests can count and inspect the alert sounds.
	 */
	private final List<ShadowMediaPlayer> sons = new ArrayList<>();

	/** O estado da bateria que o sistema sempre mantém (broadcast fixo). */
	@Before
	public void bateria() {
		// Level 45 of scale 100 is reported by the app as batteryLevel 0.45. Because the broadcast
		// is sticky, a later registration for ACTION_BATTERY_CHANGED gets it at once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	private ShadowLooper looper() {
		return shadowOf(Looper.getMainLooper());
	}

	/** Login real e a Front ficando disponível. */
	private void online() throws Exception {
		// Setting up FrontActivity with the intent the login started is what makes Backend mark
		// the courier online. Backend offers orders only to online couriers, so every offer test
		// calls this first.
		Robolectric.buildActivity(FrontActivity.class, proxima(login(EMAIL, SENHA, false))).setup();
		espera();
	}

	private static Location local(double lat) {
		// Only the latitude varies between fixes, so each test tells its fixes apart by it.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-46.63);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** O alarme dispara o LocationPoller, o GPS dá o fixo e o poller o entrega ao LocationReceiver. */
	private void fixo(double lat) throws Exception {
		// The first idle lets the fired alarm start the poller listening before the location is
		// simulated. The second idle delivers the fix onward.
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		am.fireAlarm(am.peekNextScheduledAlarm());
		looper().idle();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(local(lat));
		looper().idle();
		espera();
	}

	/** O resultado do poller entregue ao LocationReceiver como o LocationPoller o envia. */
	private void envia(double lat) throws Exception {
		// Skips the alarm entirely, so it works even when no alarm is scheduled, as in tests that
		// never call online().
		Bundle b = new Bundle();
		new LocationPollerResult(b).setLocation(local(lat));
		app.sendBroadcast(new Intent(app, LocationReceiver.class).putExtras(b));
		espera();
	}

	/** A tela c aberta com NEW_TASK, ou null (esvazia a fila). */
	private Intent aberta(Class<?> c) {
		// Every started activity is drained, even when none matches, so later calls see only new
		// starts. The last match is the one kept.
		Intent r = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if (c.getName().equals(i.getComponent().getClassName())) r = i;
		return r;
	}

	/** Um fixo traz a oferta; abre a OfferActivity que o LocationReceiver pediu. */
	private ActivityController<OfferActivity> oferta() throws Exception {
		// Status 2 in pref marks an offer on screen. The accept test goes on to 3, and refusing or
		// timing out returns to 1.
		fixo(-23.55);
		assertEquals(2, pref.getInt("status", 0));
		Intent i = aberta(OfferActivity.class);
		assertNotNull(i);
		// Duration 1000 ms with no preparation delay, so the alert resource can be prepared. The
		// listener must be set before the activity is built, or its players are never seen.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.offeralert),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> sons.add(s));
		return Robolectric.buildActivity(OfferActivity.class, i).setup();
	}

	private JSONObject hoje(int i) throws Exception {
		// Offers are recorded in the order they were answered. offerStatus is 0 when accepted, 1
		// when refused and 2 when timed out, as the tests below assert.
		return new JSONArray(pref.getString("todayOffers", "[]")).getJSONObject(i);
	}

	private JSONArray buffer() throws Exception {
		// Fixes kept for upload while the server cannot be reached.
		return new JSONObject(pref.getString("bufferLocations", "")).getJSONArray("locationList");
	}

	@Test
	public void alarmeEnviaFixoEGuardaAjustes() throws Exception {
		JSONObject s = Backend.data().getJSONObject("settings");
		// Changed before the fix because Backend copies these settings into every GeoLocation/add
		// answer.
		s.put("geofenceRadius", 150).put("deliveryAgentTimeout", 60000).put("nodeToleranceTime", 7);
		online();
		fixo(-23.5);
		JSONObject u = new JSONObject(pref.getString("lastLocation", ""));
		assertEquals(-23.5, u.getDouble("latitude"), 0);
		assertEquals(0.45, u.getDouble("batteryLevel"), 0);
		JSONArray l = courier(EMAIL).getJSONArray("locations");
		assertEquals(1, l.length());
		assertEquals(-23.5, l.getJSONObject(0).getDouble("latitude"), 0);
		assertEquals(-46.63, l.getJSONObject(0).getDouble("longitude"), 0);
		assertEquals(150, pref.getInt("geofenceRadius", 0));
		assertEquals("01155500100", pref.getString("callCenterNumber", ""));
		assertEquals(60000, pref.getInt("deliveryAgentTimeout", 0));
		// 420000 is 7 × 60000 ms, so nodeToleranceTime 7 is read as minutes.
		assertEquals(420000, pref.getInt("maxWaitingTime", 0));
		assertEquals(s.getString("deliveryAgentMessage"), pref.getString("frontMessage", ""));
	}

	@Test
	public void bufferDe540ERastreamentoPerdido() throws Exception {
		// Only a login, without FrontActivity, so no offer can come back and only the buffer is
		// exercised.
		login(EMAIL, SENHA, false);
		JSONArray velhos = new JSONArray();
		for (int n = 0; n < 540; n++)
			velhos.put(new JSONObject().put("n", n));
		pref.edit().putString("bufferLocations", new JSONObject().put("locationList", velhos).toString()).commit();
		// With the server down, the upload fails and the fix is buffered. The oldest entry (n 0)
		// is dropped to keep 540: entries 1 to 539 move to the front and the new fix goes to index
		// 539.
		Backend.stop();
		envia(-23.1);
		Backend.start();
		assertEquals(540, buffer().length());
		assertEquals(1, buffer().getJSONObject(0).getInt("n"));
		assertEquals(-23.1, buffer().getJSONObject(539).getDouble("latitude"), 0);
		envia(-23.2);
		// Once the server is back, the next fix sends the buffer and empties it. Backend receives
		// 540 fixes although 541 were held, so the limit applies to the upload too.
		assertEquals(0, buffer().length());
		assertEquals(540, courier(EMAIL).getJSONArray("locations").length());
		// The fix at -23.3 restarts the count, so tracking is still active 200 s later. It is
		// flagged lost after 301 s, which puts the limit past 200 s and within 301 s of the last
		// fix.
		looper().idleFor(Duration.ofSeconds(200));
		envia(-23.3);
		looper().idleFor(Duration.ofSeconds(200));
		assertFalse(pref.getBoolean("inactiveTracking", false));
		looper().idleFor(Duration.ofSeconds(101));
		assertTrue(pref.getBoolean("inactiveTracking", false));
		envia(-23.4);
		assertFalse(pref.getBoolean("inactiveTracking", true));
		assertEquals("Localização recuperada!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sessaoInvalidaReabreFrontOuExecucao() throws Exception {
		// A token Backend never issued gets its 401 for a session that does not exist. The screen
		// then reopened depends on the status in pref: 1 gives FrontActivity, 3 gives
		// ExecutionActivity.
		pref.edit().putString("fenravoIdle", "outra").putInt("status", 1).commit();
		envia(-23.1);
		assertTrue(pref.getBoolean("invalidSession", false));
		assertEquals("Sessão inválida! Faça novamente o login.", ShadowToast.getTextOfLatestToast());
		assertNotNull(aberta(FrontActivity.class));
		// The flag is cleared so the second case proves it is set again.
		pref.edit().putInt("status", 3).putBoolean("invalidSession", false).commit();
		envia(-23.1);
		assertTrue(pref.getBoolean("invalidSession", false));
		assertNotNull(aberta(ExecutionActivity.class));
	}

	@Test
	public void ofertaMostradaEAceita() throws Exception {
		online();
		OfferActivity o = oferta().get();
		// Backend returns the first open order that this courier has not rejected: offer 101 with
		// item 201.
		assertEquals(101, new JSONObject(pref.getString("offer", "")).getInt("id"));
		assertEquals(201, new JSONObject(pref.getString("serviceOrderItem", "")).getInt("id"));
		assertEquals("Praça da Sé\nSé\nSão Paulo", texto(o, R.id.tOrigem));
		assertEquals("Avenida Paulista\nBela Vista\nSão Paulo", texto(o, R.id.tPara));
		assertEquals("2 paradas no meio do trajeto\nRepública\nConsolação\n", texto(o, R.id.tNrStop));
		assertEquals(View.VISIBLE, o.findViewById(R.id.ivStop1).getVisibility());
		assertEquals(View.VISIBLE, o.findViewById(R.id.ivStop2).getVisibility());
		assertEquals(View.GONE, o.findViewById(R.id.ivStop3).getVisibility());
		assertEquals("4.0 km", texto(o, R.id.tDistancia));
		assertEquals("R$ 18,40", texto(o, R.id.tValor));
		assertEquals(ShadowMediaPlayer.State.STARTED, sons.get(0).getState());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The countdown shows 29 right after setup, and the timeout test sees the activity finish
		// after 30 s.
		assertEquals("29 segundos", texto(o, R.id.tTimer));
		looper().idleFor(Duration.ofSeconds(1));
		assertEquals("28 segundos", texto(o, R.id.tTimer));
		// After one second of looper time a second player has been created.
		assertEquals(2, sons.size());
		// Backend gives order 101 status 2 and courier 1 on acceptance. In pref the status moves
		// to 3 and the offer is recorded with offerStatus 0.
		o.findViewById(R.id.bAceitar).performClick();
		espera();
		assertEquals(2, ordem(101).getInt("status"));
		assertEquals(1, ordem(101).getInt("deliveryAgent_id"));
		assertEquals(3, pref.getInt("status", 0));
		assertEquals(ExecutionActivity.class.getName(), proxima(o).getComponent().getClassName());
		assertTrue(o.isFinishing());
		assertEquals(201, hoje(0).getInt("id"));
		assertEquals(0, hoje(0).getInt("offerStatus"));
	}

	@Test
	public void recusaETempoEsgotado() throws Exception {
		// Set before the first fix so that the second offer, order 102, is recognised by its value
		// on screen.
		ordem(102).getJSONObject("offer").put("valueForDeliveryAgent", 15.7);
		online();
		ActivityController<OfferActivity> c = oferta();
		c.get().findViewById(R.id.bRecusar).performClick();
		espera();
		assertTrue(c.get().isFinishing());
		// The refused activity is torn down before a second OfferActivity is built.
		c.pause().stop().destroy();
		assertEquals(1, pref.getInt("status", 0));
		// Backend records courier 1 in rejectedBy, so the next fix skips order 101 and offers 102
		// (item 202).
		assertEquals(1, ordem(101).getJSONArray("rejectedBy").getInt(0));
		assertEquals(1, hoje(0).getInt("offerStatus"));
		c = oferta();
		assertEquals("R$ 15,70", texto(c.get(), R.id.tValor));
		// Letting the full 30 s pass ends the offer with no answer: status returns to 1 and entry
		// 202 is recorded with offerStatus 2.
		looper().idleFor(Duration.ofSeconds(30));
		assertTrue(c.get().isFinishing());
		assertEquals(1, pref.getInt("status", 0));
		assertEquals(202, hoje(1).getInt("id"));
		assertEquals(2, hoje(1).getInt("offerStatus"));
		assertEquals(2, new JSONArray(pref.getString("todayOffers", "")).length());
	}

	/**
	 * ShadowDialog keeps every dialog ever shown, so callers compare counts before and after a
	 * step.
	 */
	private static int progressos() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog) n++;
		return n;
	}

	/**
	 * Each reading puts x on the first axis and 9.8 on the third, as gravity on a flat phone.
	 */
	private static void mexe(SensorManager sm, Sensor s, float x, int vezes) {
		for (int i = 0; i < vezes; i++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {x, 0, 9.8f}).build());
	}

	@Test
	public void botoesSomemEmMovimentoEAceiteFalha() throws Exception {
		// The accelerometer must exist before OfferActivity starts, or it has no sensor to listen
		// to.
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		online();
		OfferActivity o = oferta().get();
		View botoes = o.findViewById(R.id.layoutBotoes), aviso = o.findViewById(R.id.tMovimento);
		mexe(sm, acc, 0, 15);
		assertEquals(View.VISIBLE, botoes.getVisibility());
		assertEquals(View.GONE, aviso.getVisibility());
		// One jump from 0 to 6 hides the buttons and shows the motion notice.
		mexe(sm, acc, 6, 1);
		assertEquals(View.GONE, botoes.getVisibility());
		assertEquals(View.VISIBLE, aviso.getVisibility());
		// Fifteen more readings holding 6 bring the buttons back, so a steady value, even a large
		// one, ends the hiding.
		mexe(sm, acc, 6, 15);
		assertEquals(View.VISIBLE, botoes.getVisibility());
		assertEquals(View.GONE, aviso.getVisibility());

		int antes = progressos();
		Backend.stop();
		o.findViewById(R.id.bAceitar).performClick();
		espera();
		Backend.start();
		// The accept attempt against a stopped server shows four progress dialogs before it fails.
		assertEquals(4, progressos() - antes);
		AlertDialog d = dialogo();
		assertEquals("A conexão falhou!", shadowOf(d).getTitle());
		// Confirming the failure dialog gives up the offer: status returns to 1 and the activity
		// finishes. Order 101 keeps no courier because the request never reached Backend.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		looper().idle();
		assertEquals(1, pref.getInt("status", 0));
		assertTrue(o.isFinishing());
		assertTrue(ordem(101).isNull("deliveryAgent_id"));
	}
}
