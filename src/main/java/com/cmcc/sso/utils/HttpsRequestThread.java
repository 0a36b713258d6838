/*
 * Runs one HTTPS POST for an HttpRequest on a background thread. It resolves and builds the URL,
 * opens a connection on the given network, and installs a TLS context that uses CertTrustManager
 * together with a hostname verifier. It then writes headers and body and hands the response code
 * to the request. Any exception before the response code is read reports failure through
 * complete(false, null, null) and ends the run.
 */
package com.cmcc.sso.utils;

import android.net.Network;

import com.cmcc.sso.config.UrlResolver;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Title: HttpsRequestThread.java
 * Description: 使用https协议发送请求的线程
 */
final class HttpsRequestThread extends Thread {
	private HttpRequest httpRequest = null;
	private Network network = null;

	//通过HttpRequest构造一个https请求线程，用于请求服务器
	HttpsRequestThread(HttpRequest httpRequest, Network network) {
		this.httpRequest = httpRequest;
		this.network = network;
	}

	@Override
	public void run() {
		int responseCode;

		try {
			// Resolution comes first, then buildRequestUrl is applied to the resolved value; the
			// final URL is also what the hostname verifier receives.
			this.httpRequest.url = UrlResolver.resolve(this.httpRequest.url);
			Logger.debug("https reqeust, url: " + this.httpRequest.url);
			this.httpRequest.url = this.httpRequest.buildRequestUrl(this.httpRequest.url);
			this.httpRequest.connection = (HttpsURLConnection) this.httpRequest.openConnection(this.network);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// No asset root name and validity checks off, so only the platform check plus the CN
			// match against "login.example" apply.
			sslContext.init(null,
					new X509TrustManager[] {
							new CertTrustManager(this.httpRequest, null, "login.example", false)},
					new SecureRandom());
			this.httpRequest.connection.setSSLSocketFactory(sslContext.getSocketFactory());
			this.httpRequest.connection.setHostnameVerifier(new ServerUrlHostnameVerifier(this.httpRequest, this.httpRequest.url));
			HttpRequest.configure(this.httpRequest.connection);
			this.httpRequest.connection.setRequestMethod("POST");
			this.httpRequest.setRequestHeaders();
			this.httpRequest.writeBody(this.httpRequest.connection);
			responseCode = this.httpRequest.connection.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
			this.httpRequest.complete(false, null, null);
			return;
		}

		// Called outside the try, so exceptions thrown while handling the response are not turned
		// into complete(false, null, null).
		this.httpRequest.handleResponse(this.httpRequest.connection, responseCode);
	}
}
