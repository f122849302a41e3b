/*
 * Adapts an SSLContext to the HttpClient socket-factory interface, so every socket HttpClient asks
 * for, whether fresh or layered over an existing connection, comes from that context's factory.
 * The tests show it installed for the https scheme on port 443.
 */
package br.com.fenravo.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory do HttpClient que cria os sockets a partir do SSLContext dado.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

	private SSLContext sslContext;

	public ExSSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, UnrecoverableKeyException {
		// The parent constructor needs a keystore argument, but its own setup never makes the
		// sockets here, because both overrides below go to sslContext.
		super((KeyStore) null);
		sslContext = context;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

}
