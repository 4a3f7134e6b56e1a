/*
 * Sends a JSON body by HTTP POST to a server URL, either synchronously or on a new background
 * thread that passes the result to a callback. The _web variants hand the request to
 * HTTPUtils.newservercall_CE. postUploadToServerForCe builds its own Apache HTTP client with a TLS
 * socket factory, a thread-safe connection manager and 15-second timeouts, and returns the
 * response's status reason phrase. Encoding, protocol and I/O failures are printed and turned into
 * the string "unknown" instead of being thrown. The connection manager, once built, is shut down
 * after each request.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import uk.co.talridor.rantcell.freeapppro.common.Log;

public class CEHTTPUtils {
	
	/**
	 * Receives the server's reply string; the async methods call it on their own worker thread,
	 * not on the caller's thread.
	 */
	public interface CEIHTTPResponseCallback {
		public void response(String data);
	}
	
	/**
	 * Posts the data to server.
	 * @param url the server url
	 * @param data the data
	 * @param callback the response handler which is called when server replies.
	 * 
	 * This method is asynchronous with respect to the calling thread. No need to call this on worker thread.
	 *  
	 */
	public static void postUploadToServerAsyncForCe(final Context mContext,final String url,final String data,final CEIHTTPResponseCallback callback) {
		// A fresh thread is started for each call; if the post throws, the callback is never
		// invoked and only a log line records the failure.
		Thread t =new Thread() {
			public void run() {
				try {
					String resp = postUploadToServerForCe(mContext, url, data);
					// A null callback throws here, and the catch below only logs it.
					callback.response(resp);
				} catch (Exception e) {
					Log.e(String
							.format("HTTPUtils.postUploadToServerAsync(): "
									+ "Exception occcured %s", e));
				}
			}
		};

		t.start();
	}
	
	/**
	 * Posts the data to server.
	 * @param url the server url
	 * @param data the data
	 * @param callback the response handler which is called when server replies.
	 * 
	 * This method is asynchronous with respect to the calling thread. No need to call this on worker thread.
	 *  
	 */
	public static void postUploadToServerAsyncForCe_web(final Context mContext,final String url,final String data,final CEIHTTPResponseCallback callback) {
		// Same threading and failure handling as the method above, but the request goes through
		// postUploadToServerForCe_web.
		Thread t =new Thread() {
			public void run() {
				try {
					String resp = postUploadToServerForCe_web(mContext, url, data);
					callback.response(resp);
				} catch (Exception e) {
					Log.e(String
							.format("HTTPUtils.postUploadToServerAsync(): "
									+ "Exception occcured %s", e));
				}
			}
		};

		t.start();
	}
	
	public static BufferedWriter out;
	/**
	 * Diagnostic messages passed in from postUploadToServerForCe are discarded, so the context
	 * argument is never used and may be null.
	 */
	public static void writeToFile(String data, Context context) {
		// Intentionally a no-op.
	}

	/**
	 * Returns exactly what HTTPUtils.newservercall_CE returns for the same arguments, with no
	 * extra handling.
	 */
	public static String postUploadToServerForCe_web(Context context,final String url,final String data) {

		String serverData = HTTPUtils.newservercall_CE(context, url, data);
		return serverData;
	}
	
	/**
	 * Not written by postUploadToServerForCe, which keeps each call's phrase in a local variable.
	 */
	static String servermsg = "unknown";
	/**
	 * Returns the reason phrase of a 200 response, and "unknown" for any other status code or for
	 * a caught encoding, protocol or I/O failure.
	 */
	public static String postUploadToServerForCe(Context context,final String url,final String data) {

		String servermsg = "unknown";
		SSLSocketFactory sf = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// A KeyStore must be loaded before use; load(null, null) creates it empty, with no
			// stream and no password.
			trustStore.load(null, null);

			sf = new HTTPUtils.SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		} catch (KeyStoreException e) {
			e.printStackTrace();} catch (IOException e) {
			e.printStackTrace();} catch (CertificateException e) {
			e.printStackTrace();} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();} catch (UnrecoverableKeyException e) {
			e.printStackTrace();} catch (KeyManagementException e) {
			e.printStackTrace();}

		ClientConnectionManager ccm = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			// URLs without an explicit port use 443 for https (through the factory above) and 80
			// for plain http.
			schemeRegistry.register(new Scheme("https", sf, 443));

			// The manager owns the connections, which is why the finally block shuts it down once
			// the request ends.
			ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);

			// Values are in milliseconds: 15000 gives 15 seconds to connect and 15 seconds of
			// socket inactivity while reading.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);
			HttpPost httpPost = new HttpPost(url);
			// The body is encoded as UTF-8, matching the content charset set above.
			StringEntity entity = new StringEntity(data, HTTP.UTF_8);
			// The Content-Type header declares the body as JSON, so data is expected to be a JSON
			// string.
			entity.setContentType("application/json");
			httpPost.setEntity(entity);

			// connect to server
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
			response.getEntity();
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);

			// Only the status line is inspected; the response body is never read.
			int code = response.getStatusLine().getStatusCode();
			writeToFile("Got status code" + code, context);

			// Example: the status line "HTTP/1.1 200 OK" returns "OK", while a 400 or 500 returns
			// "unknown", because servermsg is set only in this branch.
			if (code == 200) {
				try {
					servermsg = response.getStatusLine().getReasonPhrase();
					android.util.Log.e("_NEW", "postUploadToServerForCe: "+servermsg );
					return servermsg;
				} catch (Exception e) {
					android.util.Log.e("RantCell", e.getMessage());
					writeToFile("Got error" + e.getMessage(), context);
					return servermsg;
				}
			} else if (code == 400) {
				return servermsg;
			} else {
				return servermsg;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			writeToFile("Got error" + e.getMessage(), context);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			writeToFile("Got error" + e.getMessage(), context);

		} catch (IOException e) {
			e.printStackTrace();
			writeToFile("Got error" + e.getMessage(), context);

		} finally {
			// ccm is still null only if the try failed before the manager was built.
			if (ccm != null) {
				ccm.shutdown();
			}
		}
		// This point is reached only after a caught exception, because every status code returns
		// from inside the try, so servermsg is still "unknown".
		writeToFile("Reply received from server and data is" + servermsg,
				context);
		return servermsg;
	}

	
	/**
	 * A TLS socket factory whose sockets come from its own SSLContext, which is initialized with
	 * the platform's default trust managers and not with the key store passed to super.
	 */
	private static class SSLSocketFactoryEx extends SSLSocketFactory {
		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			// Validate server certificates against the platform's default trust store.
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		/**
		 * Field initializers run after super(...) returns and before the rest of the constructor
		 * body, so sslContext already exists when the constructor calls init.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		/**
		 * Layers TLS over an already connected socket; host and port are passed through for the
		 * handshake.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		/**
		 * Returns an unconnected TLS socket, which the connection manager connects later.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
