/*
 * Drives LoginActivity under Robolectric against the Backend server and checks what a login leaves
 * behind: the activity it starts, the values saved in pref, and the dialog or toast shown when the
 * login is refused. Some tests change Backend.data(), stop the server or remove the network before
 * a later login. That later login must see the change, so the order of steps inside each test
 * matters.
 */
package br.com.fenravo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import backend.Backend;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void loginGuardaSessaoEAbreFront() throws Exception {
		// The false argument leaves the remember box unticked. lembraEmailESenhaSoQuandoMarcado
		// passes true and then finds checkBox1 ticked.
		Intent i = proxima(login(EMAIL, SENHA, false));
		assertEquals(FrontActivity.class.getName(), i.getComponent().getClassName());
		// Backend's login returns a random UUID token in the FenravoIdle header, so only its
		// presence can be checked, not its value.
		assertFalse(pref.getString("fenravoIdle", "").isEmpty());
		assertEquals("João da Silva", pref.getString("nome", ""));
		assertEquals("joao.png", pref.getString("photoFileName", ""));
		// Backend sends the courier's id as userType_id, and it is saved under this key.
		assertEquals(1, pref.getInt("deliveryAgent_id", 0));
		assertEquals(0, pref.getInt("status", -1));
	}

	/**
	 * A refused login must start no activity at all. The reason is read only from the title of the
	 * dialog that dialogo() returns.
	 */
	private void confereErro(String email, String senha, String titulo) throws Exception {
		LoginActivity a = login(email, senha, false);
		assertEquals(null, proxima(a));
		assertEquals(titulo, shadowOf(dialogo()).getTitle().toString());
	}

	@Test
	public void loginAvisaNovaVersaoOuMostraOMotivo() throws Exception {
		// Backend adds a Warning to the answer when the sent versionCode is below
		// latestVersionCode. The login still goes through and only a toast appears, so this app's
		// versionCode must be under 2.
		Backend.data().put("latestVersionCode", 2);
		assertEquals(FrontActivity.class.getName(), proxima(login(EMAIL, SENHA, false)).getComponent().getClassName());
		assertEquals("Uma nova versão do aplicativo está disponível. Faça a atualização!", ShadowToast.getTextOfLatestToast());
		// A wrong e-mail and a wrong password both get Backend's 401 for invalid e-mail or
		// password, so the app shows the same title for both.
		confereErro("joao@fenravo", SENHA, "Dados inválidos!");
		confereErro(EMAIL, "errada", "Dados inválidos!");
		confereErro("pedro@fenravo.example", "pedro123", "Credenciamento pendente!");
		confereErro("ana@fenravo.example", "ana123", "Aprovação pendente!");
		confereErro("loja@fenravo.example", "loja123", "Atenção");
		// minVersionCode is checked before the credentials and blocks every later login in this
		// test. That is why it comes after the credential cases.
		Backend.data().put("minVersionCode", 2);
		confereErro(EMAIL, SENHA, "Nova versão disponível!");
		// With no active network the app is expected to refuse before reaching the server. The
		// network is not restored, so this step comes last.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		confereErro(EMAIL, SENHA, "Sem conexão!");
	}

	@Test
	public void servidorForaDoArOuRespostaInvalidaMostraFalhaDeConexao() throws Exception {
		// Stopping Backend frees port 8081, so a handler of the test's own can answer there over
		// TLS with the same keystore.
		Backend.stop();
		// A one-element array lets the handler see a code changed after the lambda was made.
		final int[] codigo = { 404 };
		HttpServer s = Backend.serve(8081, x -> {
			byte[] pagina = "<html>Portal</html>".getBytes("UTF-8");
			// A length of -1 tells HttpExchange there is no body. Both an empty 404 and a 200
			// carrying HTML instead of JSON must end in the connection-failure dialog.
			x.sendResponseHeaders(codigo[0], codigo[0] == 200 ? pagina.length : -1);
			if (codigo[0] == 200) x.getResponseBody().write(pagina);
			x.close();
		}, true);
		try {
			confereErro(EMAIL, SENHA, "A conexão falhou!");
			codigo[0] = 200;
			confereErro(EMAIL, SENHA, "A conexão falhou!");
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			s.stop(0);
		}
	}

	@Test
	public void lembraEmailESenhaSoQuandoMarcado() throws Exception {
		// Ticking the box keeps both fields, and a freshly set-up activity fills them in.
		login(EMAIL, SENHA, true);
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(EMAIL, ((EditText) a.findViewById(R.id.etMail)).getText().toString());
		assertEquals(SENHA, ((EditText) a.findViewById(R.id.etSenha)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.checkBox1)).isChecked());
		// A login without the box removes the saved password but keeps the e-mail.
		login(EMAIL, SENHA, false);
		assertFalse(pref.contains("senha"));
		a = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(EMAIL, ((EditText) a.findViewById(R.id.etMail)).getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.etSenha)).getText().toString());
	}

	@Test
	public void naoCredenciadoAbreOCadastro() throws Exception {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		a.findViewById(R.id.bNaoCredenciado).performClick();
		assertEquals("Faça seu credenciamento!", shadowOf(dialogo()).getTitle().toString());
		// The negative button of the signup dialog is the one that opens the browser on the signup
		// page.
		dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		Intent i = proxima(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://entregas.example/cadastro", i.getDataString());
	}

	@Test
	public void menuLigaParaACentral() throws Exception {
		// The number is read from pref, the value that tracking stores from Backend's settings.
		// The menu item turns it into a tel: URI for ACTION_CALL.
		pref.edit().putString("callCenterNumber", "01155500100").commit();
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		shadowOf(a).clickMenuItem(R.id.callcenterLogin);
		Intent i = proxima(a);
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:01155500100", i.getDataString());
	}
}
