/*
 * Holds the state of one POST request (url, query params, headers, body, result callback, timeout
 * timer and the open connection) and starts a worker thread that fills it in. send picks
 * HttpsThread when SdkConstants enables https and the url starts with "https", and HttpThread
 * otherwise. The worker stores its connection in httpConnection or httpsConnection, schedules a
 * timeout task on timer and calls complete with the outcome. complete cancels the timer,
 * disconnects and passes the headers and body to the callback.
 */
package com.cmcc.sso.utils;

import android.net.Network;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequest {

	private ResultCallback callback;
	Timer timer;

	String url;
	Map params;
	Map headers;
	String body;
	HttpURLConnection httpConnection;
	HttpsURLConnection httpsConnection;
	HttpsURLConnection connection;

	public HttpRequest(String url, Map headers, String body, ResultCallback callback) {
		super();
		this.callback = null;
		this.timer = new Timer();
		this.httpConnection = null;
		this.httpsConnection = null;
		this.callback = callback;
		this.url = url;
		this.headers = headers;
		this.body = body;
	}
	/**
	 * Stores url, params and callback, and leaves headers and body null, so the request carries
	 * params only in its query string and has no body.
	 */
	public HttpRequest(String url, Map params, Map headers, String body,
			ResultCallback callback) {
		super();
		this.callback = null;
		this.timer = new Timer();
		this.httpConnection = null;
		this.httpsConnection = null;
		this.callback = callback;
		this.url = url;
		this.params = params;
		this.headers = null;
		this.body = null;
	}
	/**
	 * Synchronized, and nulls the callback after use, so onResult fires at most once however often
	 * this runs. result is only logged: the callback sees failure as null headers and body, while
	 * a body read error gives headers with a null body.
	 */
	synchronized final void complete(boolean result, Map responseHeaders, String body) {
		Logger.debug("http util starting callback ...");
		try {
			this.timer.cancel();
			this.timer.purge();
		}
		catch(Exception e) {
		}
		if(null != this.httpsConnection) {
			Logger.debug("https request " + result + ", disconnecting");
			this.httpsConnection.disconnect();
		}
		if(null != this.httpConnection) {
			Logger.debug("http request " + result + ", disconnecting");
			this.httpConnection.disconnect();
		}
		if(null != this.callback) {
			this.callback.onResult(responseHeaders, body);
			this.callback = null;
		}
	}
	/**
	 * The 15 s connect and 19 s read timeouts sit under the 20 s timer that the worker threads
	 * schedule.
	 */
	public static void configure(URLConnection connection) {
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(19000);
		connection.setDoOutput(true);
	}
	public final void send() {
		this.send((Network)null);
	}

	/**
	 * The request runs on a new thread and send returns at once, so results arrive only through
	 * the callback.
	 */
	public final void send(Network network) {
		if(SdkConstants.isHttpsEnabled() && url.startsWith("https")) {
			new HttpsThread(this, network).start();
			return;
		}
		new HttpThread(this, network).start();
	}

	/** The url with params in its query string. */
	final String buildRequestUrl(String url) throws Exception {
		if (params != null) {
			String separator = "?";
			// Example: params {a: "x y"} turn u into u?a=x+y. Pairs follow the map's iteration
			// order, and a non-String value fails the cast.
			for (Object key : params.keySet()) {
				url += separator + key + "=" + URLEncoder.encode((String) params.get(key), "utf-8");
				separator = "&";
			}
		}
		return url;
	}

	/**
	 * Uses the given Network when one is set, so traffic goes over that network. The connection is
	 * recorded so complete can disconnect it.
	 */
	final URLConnection openConnection(Network network) throws Exception {
		URL target = new URL(url);
		URLConnection conn = network != null ? network.openConnection(target) : target.openConnection();
		httpsConnection = (HttpsURLConnection) conn;
		return conn;
	}

	/**
	 * Keys are converted with toString, and values must be Strings.
	 */
	final void setRequestHeaders() {
		if (headers != null) {
			for (Object key : headers.keySet()) {
				connection.setRequestProperty(key.toString(), (String) headers.get(key));
			}
		}
	}

	/**
	 * Writes the body in the platform default charset, and only when it is non-empty.
	 */
	final void writeBody(HttpURLConnection conn) throws Exception {
		if (body != null && body.length() > 0) {
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes());
			out.flush();
			GbaProxyManager.closeQuietly(out);
		}
	}

	/** Completes with the headers and body of a 200 answer, or as failed. */
	final void handleResponse(HttpURLConnection conn, int code) {
		if (code != HttpURLConnection.HTTP_OK) {
			complete(false, null, null);
			return;
		}
		Map result = new HashMap();
		// Walks header fields by index until getHeaderField returns null. The status line has a
		// null key and is skipped.
		for (int i = 0; conn.getHeaderField(i) != null; i++) {
			if (conn.getHeaderFieldKey(i) != null) {
				result.put(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
			}
		}
		InputStream in = null;
		try {
			in = conn.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buff = new byte[256];
			int size;
			while ((size = in.read(buff)) > 0) {
				response.write(buff, 0, size);
			}
			complete(true, result, new String(response.toByteArray(), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
			// A body read error still completes as success, with the headers and a null body.
			complete(true, result, null);
		} finally {
			GbaProxyManager.closeQuietly(in);
		}
	}
}
