/*
 * Shared setup and helpers for the screen tests. Every test starts the backend, resets its data,
 * takes the app's default preferences and turns GPS on, then drives activities through
 * Robolectric. espera is the synchronisation point after anything that starts AsyncTasks. login
 * goes through the real login screen. ordem and courier reach straight into the backend's data so
 * tests can prepare it or check it.
 */
package br.com.fenravo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base dos testes: o backend de stubs/ no ar com os dados originais, preferências limpas e GPS ligado.
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {

	/**
	 * O sandbox carregaria as cópias antigas de org.apache.http do android-all, cujo SSLSocketFactory o
	 * httpclient do app não aceita para https: todo org.apache.http vem do httpclient.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> c) throws InitializationError {
			super(c);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
			// Classes excluded here are loaded from the test classpath instead of as the sandbox's
			// instrumented copies.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http.")
					.doNotAcquireClass("org.apache.http.params.HttpConnectionParams").build();
		}
	}

	protected static final String EMAIL = "joao@fenravo.example";
	protected static final String SENHA = "joao123";

	protected Application app;
	protected SharedPreferences pref;

	@Before
	public void prepara() throws Exception {
		Backend.start();
		// The reset comes after start, so each test sees the initial backend data even when an
		// earlier test edited it.
		Backend.reset();
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// FrontActivity warns with a dialog when GPS is off, so GPS is on unless a test turns it
		// off.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Roda a fila principal até as AsyncTasks e o que elas postam terminarem. */
	protected void espera() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long fim = System.currentTimeMillis() + 30000;
		// It takes three quiet passes in a row (pool idle, queue empty) to finish. One quiet pass
		// is not enough: a task that just ended may have posted a result that only the next idle
		// runs, and that result can start another task.
		for (int calmo = 0; calmo < 3;) {
			shadowOf(Looper.getMainLooper()).idle();
			calmo = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? calmo + 1 : 0;
			// Fails the test once 30000 ms pass without three quiet passes.
			assertTrue("tarefas não terminaram", System.currentTimeMillis() < fim);
			Thread.sleep(30);
		}
	}

	/** Preenche e envia o login; devolve a tela de login. */
	protected LoginActivity login(String email, String senha, boolean lembrar) throws Exception {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		((EditText) a.findViewById(R.id.etMail)).setText(email);
		((EditText) a.findViewById(R.id.etSenha)).setText(senha);
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(lembrar);
		a.findViewById(R.id.bEntrar).performClick();
		espera();
		return a;
	}

	protected static Intent proxima(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static AlertDialog dialogo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** O pedido da oferta com esse id nos dados do backend. */
	protected static JSONObject ordem(int oferta) throws Exception {
		JSONArray a = Backend.data().getJSONArray("serviceOrders");
		// The loop has no bound, so an id missing from serviceOrders ends with the exception from
		// reading past the array. Tests edit the returned object in place and expect the screens
		// to see the change.
		for (int i = 0;; i++)
			if (a.getJSONObject(i).getJSONObject("offer").getInt("id") == oferta) return a.getJSONObject(i);
	}

	protected static JSONObject courier(String email) throws Exception {
		for (int i = 0; i < Backend.data().getJSONArray("couriers").length(); i++) {
			JSONObject c = Backend.data().getJSONArray("couriers").getJSONObject(i);
			if (email.equals(c.getString("email"))) return c;
		}
		// Returns null when no courier has that email.
		return null;
	}
}
