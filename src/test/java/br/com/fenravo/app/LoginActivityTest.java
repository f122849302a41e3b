package br.com.fenravo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void loginGuardaSessaoEAbreFront() throws Exception {
		LoginActivity a = login(EMAIL, SENHA, false);
		Intent i = proxima(a);
		assertEquals(FrontActivity.class.getName(), i.getComponent().getClassName());
		assertFalse(pref.getString("fenravoIdle", "").isEmpty());
		assertEquals("João da Silva", pref.getString("nome", ""));
		assertEquals("joao.png", pref.getString("photoFileName", ""));
		assertEquals(1, pref.getInt("deliveryAgent_id", 0));
		assertEquals(0, pref.getInt("status", -1));
	}
}
