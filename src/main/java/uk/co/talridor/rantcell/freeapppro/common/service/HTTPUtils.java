package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

import uk.co.talridor.rantcell.freeapppro.common.Log;

/**
 * JSON posts to the backend. The synchronous posts return the HTTP status code, or -1 when no
 * reply came; the Async ones run on a new thread and always hand that code to the callback, whose
 * exceptions are only logged (as in CEHTTPUtils).
 */
public class HTTPUtils {

	public interface IHTTPResponseCallback {
		public void response(int statusCode);
	}

	public static int postUploadToServer(Context context, String url, String data) {
		return post(url, data, 15000);
	}

	public static int postUploadToServer10secs(Context context, String url, String data) {
		return post(url, data, 10000);
	}

	public static void postUploadToServerAsync(final Context context, final String url, final String data, final IHTTPResponseCallback callback) {
		postAsync(url, data, 15000, callback);
	}

	public static void postUploadToServerAsync10secs(final Context context, final String url, final String data, final IHTTPResponseCallback callback) {
		postAsync(url, data, 10000, callback);
	}

	public static void postUploadToServerAsync_web(final Context context, final String url, final String data, final IHTTPResponseCallback callback) {
		postAsync(url, data, 15000, callback);
	}

	/**
	 * Returns the reply body of a 200, else "unknown", as CEHTTPUtils' callers expect.
	 */
	public static String newservercall_CE(Context context, String url, String data) {
		return call(url, data, 15000, "unknown");
	}

	/**
	 * A GET when data is null, else a post; returns the reply body of a 200, else "Error".
	 */
	public static String newservercallwithresponsemessage(Context context, String url, String data) {
		return call(url, data, 15000, "Error");
	}

	private static void postAsync(final String url, final String data, final int timeoutMs, final IHTTPResponseCallback callback) {
		new Thread() {
			public void run() {
				try {
					callback.response(post(url, data, timeoutMs));
				} catch (Exception e) {
					Log.e("HTTPUtils: response callback failed", e);
				}
			}
		}.start();
	}

	private static HttpURLConnection send(String url, String data, int timeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		if (data != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
		}
		return conn;
	}

	private static int post(String url, String data, int timeoutMs) {
		HttpURLConnection conn = null;
		try {
			conn = send(url, data, timeoutMs);
			return conn.getResponseCode();
		} catch (IOException e) {
			Log.e("HTTPUtils: post to " + url + " failed", e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String call(String url, String data, int timeoutMs, String failed) {
		HttpURLConnection conn = null;
		try {
			conn = send(url, data, timeoutMs);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return failed;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.e("HTTPUtils: call to " + url + " failed", e);
			return failed;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Apache's SSLSocketFactory with sockets from a TLS context that trusts the platform's CAs.
	 */
	public static class SSLSocketFactoryEx extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			sslContext.init(null, tmf.getTrustManagers(), null);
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
}
