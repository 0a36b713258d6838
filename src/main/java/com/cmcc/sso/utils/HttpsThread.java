/*
 * Runs one HTTPS POST for an HttpRequest on its own thread and reports through request.complete.
 * The url is first passed through UrlResolver, and params are appended to it. The connection is
 * opened over the given Network if one is set and stored in request.httpsConnection. It gets its
 * own TLS context and hostname verifier before the 20 s TimeoutTask is scheduled and headers and
 * body are sent. Any failure before the status is known, including a rejected handshake, completes
 * as failure. A 200 completes with its headers and the UTF-8 body.
 */
package com.cmcc.sso.utils;

import android.net.Network;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.UrlResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

final class HttpsThread extends Thread {

	private HttpRequest request;
	private Network network;

	HttpsThread(HttpRequest request, Network network) {
		super();
		this.request = request;
		this.network = network;
	}

	@Override
	public final void run() {
		int code;
		try {
			// The resolved url replaces request.url for the rest of this request, and the hostname
			// verifier below is given it.
			request.url = UrlResolver.resolve(request.url);
			Logger.debug("https reqeust, url: " + request.url);
			String url = request.url;
			Logger.info("reqeust url: " + url);
			if(request.params != null) {
				Object[] keys = request.params.keySet().toArray();
				int index = -1;
				for(Object key : keys) {
					String tmp;
					// The first key adds "?" and later ones "&". A null value makes
					// URLEncoder.encode throw, which fails the request through the catch below.
					if(++index == 0) {
						tmp = url + "?";
					}else {
						tmp = url + "&";
					}
					url = tmp + key + "=" + URLEncoder.encode((String)request.params.get(key), "utf-8");
				}
				Logger.debug("url with params: " + url);
			}
			URL target = new URL(url);

			URLConnection connection;
			if(this.network != null) {
				connection = this.network.openConnection(target);
			}else {
				connection = target.openConnection();
			}
			// A url that is not https fails this cast, and the request completes as failed.
			request.httpsConnection = (HttpsURLConnection)connection;

			// Trust decisions go to the single CertTrustManager built for this request. The socket
			// factory is set on this connection only, and host names are checked by
			// ServerUrlHostnameVerifier against the resolved url.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager[] trustManagers = new TrustManager[1];
			trustManagers[0] = new CertTrustManager(request, "ca.crt", "auth-server.example", false);
			sslContext.init(null, trustManagers, null);
			request.httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			request.httpsConnection.setHostnameVerifier(new ServerUrlHostnameVerifier(request, request.url));

			HttpRequest.configure(request.httpsConnection);
			request.httpsConnection.setRequestMethod("POST");

			try {
				// A scheduling failure, such as on a timer that complete has already cancelled, is
				// logged, and the request goes on without a timeout task.
				request.timer.schedule(new TimeoutTask(request), 20000L);
			}
			catch(Exception e) {
				Logger.error("create network overdue timer failed ...");
			}
			Logger.debug("create network overdue timer SUCCESS: 20000ms ...");

			if(request.headers != null && request.headers.size() > 0) {
				for (Object key : request.headers.keySet().toArray()) {
					request.httpsConnection.setRequestProperty(key.toString(), (String) request.headers.get(key));
				}
			}

			if(!TextUtils.isEmpty(request.body)) {
				OutputStream out = request.httpsConnection.getOutputStream();
				out.write(request.body.getBytes());
				out.flush();
				GbaProxyManager.closeQuietly(out);
			}

			// Connecting here performs the TLS handshake if the body write did not already. A
			// certificate or host-name rejection throws into the catch below.
			code = request.httpsConnection.getResponseCode();
		}catch(Exception e){
			e.printStackTrace();
			request.complete(false, null, null);
			return;
		}
		InputStream inStream = null;
		// Header lines are walked by index until none is left.
		// Only 200 counts as success; other codes just log headers and fail.
		if(code != HttpURLConnection.HTTP_OK) {
			Logger.info("http response code is not 200 ---" + code);
			int i = 0;
			while(request.httpsConnection.getHeaderField(i) != null) {
				String key = request.httpsConnection.getHeaderFieldKey(i);
				String value = request.httpsConnection.getHeaderField(i);
				if(!TextUtils.isEmpty(key)){
					Logger.debug("[KEY]" + request.httpsConnection.getHeaderFieldKey(i));
				}
				++i;
			}
			request.complete(false, null, null);
		}else{
			Map headers = new HashMap();
			int i = 0;
			while(request.httpsConnection.getHeaderField(i) != null) {
				String key = request.httpsConnection.getHeaderFieldKey(i);
				String value = request.httpsConnection.getHeaderField(i);
				if(!TextUtils.isEmpty(key)){
					headers.put(request.httpsConnection.getHeaderFieldKey(i), value);
					Logger.debug("[KEY]" + request.httpsConnection.getHeaderFieldKey(i));
				}
				++i;
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try {
				inStream = request.httpsConnection.getInputStream();
				byte[] buff = new byte[256];
				while(true) {
					int size = inStream.read(buff);
					// The body is read in 256-byte chunks until read returns 0 or -1, then decoded.
					if(size <= 0) {
						break;
					}
					response.write(buff, 0, size);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				// Headers already gathered are still delivered, with a null body, and the result
				// is reported as success.
				request.complete(true, headers, null);
				return;
			}
			finally {
				GbaProxyManager.closeQuietly(inStream);
			}
			String body = new String(response.toByteArray(), StandardCharsets.UTF_8);
			Logger.debug("[BODY]: " + body);
			request.complete(true, headers, body);
		}

	}
}
