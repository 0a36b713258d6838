package com.cmcc.sso.utils;

import android.net.Network;

import com.cmcc.sso.config.SdkConstants;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

/**
 * One-shot POST request: the callback fires at most once, from the worker thread, the timeout task
 * or whichever reaches complete first.
 */
public final class HttpRequest {

	private ResultCallback callback;
	Timer timer;

	String url;
	Map params;
	Map headers;
	String body;
	HttpURLConnection httpConnection;
	HttpsURLConnection httpsConnection;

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
	 * This form sends params in the query string; headers and body are always cleared here.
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
	 * Synchronized and clears the callback after use, so a late timeout and a finished thread
	 * cannot both deliver a result.
	 */
	synchronized final void complete(boolean result, Map map, String body) {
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
			this.callback.onResult(map, body);
			this.callback = null;
		}
	}
	/**
	 * The 20 s overall timer in the threads exceeds both 15 s connect and 19 s read limits.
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
	 * HTTPS is used only when enabled and the URL starts with "https"; otherwise plain HTTP runs
	 * even for https URLs.
	 */
	public final void send(Network network) {
		if(SdkConstants.isHttpsEnabled() && url.startsWith("https")) {
			HttpsThread thr = new HttpsThread(this, network);
			thr.start();
			return;
		}
		HttpThread thr = new HttpThread(this, network);
		thr.start();
	}
}
