/*
 * Tests the courier's main screen. entra logs in through the login screen and returns the intent
 * it starts, and abre opens FrontActivity with that intent and waits for its background calls.
 * Results are checked on three sides: the screen's views and dialogs; the preference status (1
 * online, 0 offline, 3 with an order in progress); and the backend's courier and order data
 * together with the scheduled location alarm.
 */
package br.com.fenravo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import backend.Backend;
import br.com.fenravo.bean.OS;
import br.com.fenravo.util.TodayOffersHandler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class FrontActivityTest extends AppTestBase {

	private Intent entra(String email, String senha) throws Exception {
		// login returns the login screen, and the next activity it started gives the intent
		// FrontActivity needs.
		return proxima(login(email, senha, false));
	}

	private ActivityController<FrontActivity> abre(Intent i) throws Exception {
		ActivityController<FrontActivity> c = Robolectric.buildActivity(FrontActivity.class, i).setup();
		// setup runs the whole create, start and resume cycle, and the wait lets the calls the
		// screen starts finish.
		espera();
		return c;
	}

	private FrontActivity frente() throws Exception {
		return abre(entra(EMAIL, SENHA)).get();
	}

	private ShadowAlarmManager alarmes() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String titulo(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/** Guarda as respostas às ofertas como OfferActivity: aceita, recusada duas vezes, sem resposta. */
	private void ofertasDeHoje() throws Exception {
		JSONObject o = ordem(101);
		// The same order is stored as the current offer and then recorded four times.
		pref.edit().putString("offer", o.getJSONObject("offer").toString())
				.putString("serviceOrderItem", o.getJSONObject("serviceOrderItem").toString()).commit();
		OS os = new OS(pref.getString("offer", ""), pref.getString("serviceOrderItem", ""));
		// Statuses 0, 1, 1, 2 give one accepted, two refused and one unanswered, listed as
		// "Aceito", "Recusado", "Recusado", "Sem resp.".
		for (int s : new int[] { 0, 1, 1, 2 })
			TodayOffersHandler.add(s, os, app);
	}

	private Bitmap foto(FrontActivity f) {
		return ((BitmapDrawable) ((ImageView) f.findViewById(R.id.ivUserPicture)).getDrawable()).getBitmap();
	}

	@Test
	public void ficaOnlineComAlarmeEOffline() throws Exception {
		FrontActivity f = frente();
		ToggleButton tb = f.findViewById(R.id.tbStatus);
		assertTrue(courier(EMAIL).getBoolean("online"));
		ShadowAlarmManager.ScheduledAlarm a = alarmes().peekNextScheduledAlarm();
		// Going online schedules a repeating 20000 ms alarm that starts LocationPoller, and going
		// offline cancels it.
		assertEquals(20000, a.getIntervalMs());
		assertEquals("com.commonsware.cwac.locpoll.LocationPoller",
				shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(1, pref.getInt("status", -1));
		assertTrue(tb.isChecked());

		tb.performClick();
		espera();
		assertFalse(courier(EMAIL).getBoolean("online"));
		assertNull(alarmes().peekNextScheduledAlarm());
		assertEquals(0, pref.getInt("status", -1));
		assertFalse(tb.isChecked());
	}

	@Test
	public void onlineFalhoDesmarcaEAvisa() throws Exception {
		Intent i = entra(EMAIL, SENHA);
		// Written between login and opening the screen, so the online request the screen makes
		// fails.
		pref.edit().putString("fenravoIdle", "invalida").commit();
		FrontActivity f = abre(i).get();
		assertFalse(((ToggleButton) f.findViewById(R.id.tbStatus)).isChecked());
		assertEquals(0, pref.getInt("status", -1));
		// A failed online request unchecks the toggle, keeps status 0 and reports the failure in a
		// dialog, and no alarm is scheduled.
		assertEquals("A conexão falhou!", titulo(dialogo()));
		assertFalse(courier(EMAIL).getBoolean("online"));
		assertNull(alarmes().peekNextScheduledAlarm());
	}

	@Test
	public void frenteMostraNomeFotoMensagemContadoresEAlertas() throws Exception {
		String msg = Backend.data().getJSONObject("settings").getString("deliveryAgentMessage");
		Intent i = entra(EMAIL, SENHA);
		ofertasDeHoje();
		ActivityController<FrontActivity> c = abre(i);
		FrontActivity f = c.get();
		// Set after the screen is open: the tracking warning appears only after pause and resume,
		// so the screen reads these preferences when it resumes.
		pref.edit().putString("frontMessage", msg).putBoolean("inactiveTracking", true).commit();
		assertEquals(View.GONE, f.findViewById(R.id.bTrackingLost).getVisibility());
		c.pause().resume();

		assertEquals("João da Silva", texto(f, R.id.tNomeCompleto));
		// The photo must match the image file for this courier pixel for pixel.
		assertTrue(foto(f).sameAs(BitmapFactory.decodeFile("stubs/backend/mmfotos/joao.png")));
		// The front message from settings is loaded into the WebView as data.
		assertEquals(msg, shadowOf((WebView) f.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
		for (int id : new int[] { R.id.layoutHoje, R.id.layoutHojeAceitas, R.id.layoutHojeRecusadas, R.id.layoutHojeTimeout })
			assertEquals(View.VISIBLE, f.findViewById(id).getVisibility());
		assertEquals("1", texto(f, R.id.hojeAceitas));
		assertEquals("2", texto(f, R.id.hojeRecusadas));
		assertEquals("1", texto(f, R.id.hojeTimeout));
		assertEquals(View.VISIBLE, f.findViewById(R.id.bTrackingLost).getVisibility());
		// With GPS on, no dialog may be showing at this point.
		assertFalse(dialogo().isShowing());

		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// GPS is checked on resume as well, and once it is off the warning dialog appears.
		c.pause().resume();
		assertEquals("GPS desligado", titulo(dialogo()));
	}

	@Test
	public void semFotoNoServidorMostraAvatar() throws Exception {
		FrontActivity f = abre(entra("marcos@fenravo.example", "marcos123")).get();
		assertEquals("Marcos Pereira", texto(f, R.id.tNomeCompleto));
		// A courier without a photo on the server gets the avatar drawable, and tapping it asks
		// for a photo.
		assertTrue(foto(f).sameAs(BitmapFactory.decodeResource(f.getResources(), R.drawable.avatar)));
		f.findViewById(R.id.ivUserPicture).performClick();
		assertEquals("Envie sua foto!", titulo(dialogo()));
	}

	@Test
	public void sairConfirmaFicaOfflineEFecha() throws Exception {
		FrontActivity f = frente();
		shadowOf(f).clickMenuItem(R.id.logout);
		AlertDialog d = dialogo();
		assertEquals("Tem certeza de que deseja sair?", titulo(d));
		// The negative button confirms: the courier goes offline, the alarm is cancelled and the
		// screen finishes.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		assertFalse(courier(EMAIL).getBoolean("online"));
		assertNull(alarmes().peekNextScheduledAlarm());
		assertTrue(f.isFinishing());
	}

	@Test
	public void ofertasDeHojeListadas() throws Exception {
		Intent e = entra(EMAIL, SENHA);
		ofertasDeHoje();
		FrontActivity f = abre(e).get();
		shadowOf(f).clickMenuItem(R.id.ofertasHoje);
		// Each proxima call takes the next started intent, so the menu and the today layout are
		// checked one after the other.
		assertEquals(TodayActivity.class.getName(), proxima(f).getComponent().getClassName());
		f.findViewById(R.id.layoutHoje).performClick();
		Intent i = proxima(f);
		assertEquals(TodayActivity.class.getName(), i.getComponent().getClassName());

		// The list is built from the entries ofertasDeHoje stored, in the order they were added.
		ListView lv = Robolectric.buildActivity(TodayActivity.class, i).setup().get().getListView();
		assertEquals(4, lv.getAdapter().getCount());
		String[] status = { "Aceito", "Recusado", "Recusado", "Sem resp." };
		for (int k = 0; k < 4; k++) {
			View row = lv.getAdapter().getView(k, null, lv);
			assertTrue(texto(row, R.id.tHora).matches("\\d\\d:\\d\\d"));
			// Every row is the same order, so distance and value repeat and only the status
			// differs.
			assertEquals("3,9 km", texto(row, R.id.tDistancia));
			assertEquals("R$ 18,40", texto(row, R.id.tValor));
			assertEquals(status[k], texto(row, R.id.tStatus));
		}
	}

	@Test
	public void historicoDoMesAnteriorEAntigos() throws Exception {
		FrontActivity f = frente();
		shadowOf(f).clickMenuItem(R.id.historico);
		Intent i = proxima(f);
		assertEquals(HistoryActivity.class.getName(), i.getComponent().getClassName());
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, i).setup().get();
		espera();
		ListView lv = h.getListView();
		// The count and total can differ from the number of rows: two orders here, but one row.
		assertEquals("2", texto(h, R.id.tNrTotal));
		assertEquals("R$ 21,40", texto(h, R.id.tValorTotal));
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals("Consulte os detalhes dos serviços pelo site!", ShadowToast.getTextOfLatestToast());

		shadowOf(h).clickMenuItem(R.id.mesAnterior);
		espera();
		assertEquals("2", texto(h, R.id.tNrTotal));
		// The previous month holds two orders totalling R$ 32,35, each in its own row.
		assertEquals("R$ 32,35", texto(h, R.id.tValorTotal));
		assertEquals(2, lv.getAdapter().getCount());

		shadowOf(h).clickMenuItem(R.id.antigos);
		assertEquals("Histórico", titulo(dialogo()));

		// Orders 104 and 105 belong to this month. Giving 104 a value of 15.70 and moving 105 to
		// courier 2 leaves one order of R$ 15,70.
		ordem(104).getJSONObject("offer").put("valueForDeliveryAgent", 15.7);
		ordem(105).put("deliveryAgent_id", 2);
		shadowOf(h).clickMenuItem(R.id.mesAtual);
		espera();
		assertEquals("1", texto(h, R.id.tNrTotal));
		assertEquals("R$ 15,70", texto(h, R.id.tValorTotal));
	}

	@Test
	public void menuLigaParaCentral() throws Exception {
		FrontActivity f = frente();
		String tel = Backend.data().getJSONObject("settings").getString("callCenterNumber");
		pref.edit().putString("callCenterNumber", tel).commit();
		shadowOf(f).clickMenuItem(R.id.callcenterFront);
		Intent i = proxima(f);
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:" + tel, i.getDataString());
	}

	@Test
	public void ordemEmAndamentoAbreExecucao() throws Exception {
		Intent i = entra("marcos@fenravo.example", "marcos123");
		// This courier has an order in progress, so login already stores status 3 and that order's
		// service order item.
		assertEquals(3, pref.getInt("status", -1));
		assertEquals(203, new JSONObject(pref.getString("serviceOrderItem", "{}")).getInt("id"));
		FrontActivity f = abre(i).get();
		// FrontActivity starts the execution screen at once, keeps status 3 and leaves the courier
		// online.
		Intent e = proxima(f);
		assertEquals(ExecutionActivity.class.getName(), e.getComponent().getClassName());
		assertEquals(3, pref.getInt("status", -1));
		assertTrue(courier("marcos@fenravo.example").getBoolean("online"));

		// Sem lastLocation guardada, o mapa e a rota partem do primeiro nó.
		assertFalse(pref.contains("lastLocation"));
		ExecutionActivity x = Robolectric.buildActivity(ExecutionActivity.class, e).setup().get();
		espera();
		assertEquals("OS n°203", texto(x, R.id.bOS));
		GoogleMap m = ((SupportMapFragment) x.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(3, m.getPolylines().size());
		assertEquals(m.getMarkers().get(0).getPosition(), m.getPolylines().get(0).getPoints().get(0));
	}
}
