/*
 * Sends JSON bodies as POST requests over https to a fixed backend host and reports the outcome as
 * three strings rather than throwing. callWebService builds the URI from the given path, sets the
 * FenravoIdle and RequesterUserEmail headers, and runs the request on one lazily created client
 * that every call shares. Because callWebService is synchronized on the class, calls run one at a
 * time and the lazy creation in getHttpClient is not raced along that path. getHttpsClient is a
 * separate helper that builds a TLS-enabled client from an existing client's connection manager.
 */
package br.com.fenravo.util;

import android.util.Log;

import java.net.SocketTimeoutException;
import java.net.URI;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WSHandler {

    /**
     * Created on first use by getHttpClient and then kept for all later calls.
     */
    private static HttpClient client;

    /**
     * Used for calls that carry no session data; both custom headers are then sent as empty
     * strings.
     */
    public static String[] callWebService(String pathLocation, JSONObject json) {
        return callWebService(pathLocation, json, "", "");
    }

    /**
     * Returns {status code, FenravoIdle header line, trimmed body}. A timeout gives "504". Any
     * other failure leaves the status at "0", unless it happened after the status line was read,
     * and leaves the body as an empty string.
     */
    public synchronized static String[] callWebService(String pathLocation, JSONObject json, String mIdle, String uMail) {
        Log.d("0i0", "//Início callWebService//");
        Log.d("0i0", "pathLocation:>>" + pathLocation + "<<");
        Log.d("0i0", "json: " + json);
        Log.d("0i0", "FenravoIdle: " + mIdle);
        Log.d("0i0", "RequesterUserEmail: " + uMail);

        String responseStatus = null;
        Header responseHeader = null;
        String responseBody = null;

        StringEntity se = null;

        URI uri;
        try {
            // Joins the https scheme, the fixed host, the configured port and the given path; no
            // query or fragment is added.
            uri = URIUtils.createURI("https", "backend.example", Parameters.PORT, pathLocation, null, null);
            HttpPost post = new HttpPost(uri);


            se = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(se);

            post.setHeader("Content-type", "application/json");
            post.setHeader("FenravoIdle", mIdle);
            post.setHeader("RequesterUserEmail", uMail);
            post.setHeader("Accept-Charset", "utf-8");

            HttpResponse response = getHttpClient().execute(post);
            responseStatus = String.valueOf(response.getStatusLine().getStatusCode());
            // Keeps only the first FenravoIdle header. Its toString gives the whole header line
            // with the name, e.g. "FenravoIdle: abc", not just the value.
            responseHeader = response.getFirstHeader("FenravoIdle");
            responseBody = EntityUtils.toString(response.getEntity(),"UTF-8");

        } catch (SocketTimeoutException e) {
            // Read timeouts and connect timeouts both map to 504, so callers can tell a timeout
            // apart from other failures.
            responseStatus = String.valueOf(HttpStatus.SC_GATEWAY_TIMEOUT);
        } catch (ConnectTimeoutException e) {
            responseStatus = String.valueOf(HttpStatus.SC_GATEWAY_TIMEOUT);
        } catch (Exception e) {
            responseBody = null;
            e.printStackTrace();
        }
        // Replaces nulls so the caller always gets three non-null strings.
        if (responseStatus == null) {
            responseStatus = "0";
        }
        String responseHeaderString = "";
        if (responseHeader != null) {
            responseHeaderString = responseHeader.toString();
        }
        if (responseBody == null) {
            responseBody = "";
        }
        Log.d("0i0", "//Resposta callWebService//");
        Log.d("0i0", "responseStatus: " + responseStatus);
        Log.d("0i0", "responseHeaderString(FenravoIdle): " + responseHeaderString);
        Log.d("0i0", "responseBody: " + responseBody);
        Log.d("0i0", "/////////////////////fim//////////////////////");

        String[] responseArray = {responseStatus, responseHeaderString, responseBody.trim()};

        return responseArray;
    }

    private static HttpClient getHttpClient()
    {
        // Builds the client only once. The connect timeout comes from Parameters.WSCALL_TIMEOUT
        // and the read timeout is fixed at 22000 ms, that is 22 seconds.
        if (client == null)
        {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = Parameters.WSCALL_TIMEOUT;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 22000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            client = new DefaultHttpClient(httpParameters);
        }
        return client;
    }

    /**
     * Registers https on port 443 in the given client's own scheme registry, so the given client
     * is changed too, and returns a new client that shares its connection manager and params.
     * Returns null if any step throws.
     */
    public static HttpClient getHttpsClient(HttpClient client)
    {
        SSLContext sslContext = null;
        DefaultHttpClient httpsClient = null;
        try
        {
            sslContext = SSLContext.getInstance("TLS");
            // Default trust managers validate the server certificate chain
            sslContext.init(null, null, null);
            ExSSLSocketFactory sslSocketFactory = new ExSSLSocketFactory(
                    sslContext);
            // Verify that the certificate matches the host name
            sslSocketFactory
                    .setHostnameVerifier(ExSSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager clientConnectionManager = client
                    .getConnectionManager();
            SchemeRegistry schemeRegistry = clientConnectionManager
                    .getSchemeRegistry();
            // register for "https" default port 443
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            httpsClient = new DefaultHttpClient(clientConnectionManager,
                    client.getParams());
        }
        catch (Exception e)
        {
        }
        return httpsClient;
    }
}
