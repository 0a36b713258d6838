/*
 * Runs one plain HTTP POST for an HttpRequest on its own thread and reports through
 * request.complete. It appends params to the url and opens the connection, over the given Network
 * if one is set. It stores the connection in request.httpConnection so complete can disconnect it,
 * schedules a 20 s TimeoutTask on the request's timer, sends headers and body, then reads the
 * status. Any failure before the status is known completes as failure. A 200 completes with its
 * headers and the UTF-8 body.
 */
package com.cmcc.sso.utils;

import android.net.Network;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;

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

final class HttpThread extends Thread {
	private HttpRequest request;
	private Network network;

	HttpThread(HttpRequest request, Network network) {
		super();
		this.request = request;
		this.network = network;
	}

	@Override
	public final void run() {
		int code;

		try {
			Logger.debug("http reqeust, url: " + request.url);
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
			// Stored before any later step, so complete can disconnect it even if a later step
			// throws. A url that is not http fails this cast, and the request completes as failed.
			request.httpConnection = (HttpURLConnection)connection;

			HttpRequest.configure(request.httpConnection);
			request.httpConnection.setRequestMethod("POST");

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
					request.httpConnection.setRequestProperty(key.toString(), (String) request.headers.get(key));
				}
			}

			// An empty body is skipped, and getResponseCode then sends the request without one.
			if(!TextUtils.isEmpty(request.body)) {
				OutputStream out = request.httpConnection.getOutputStream();
				out.write(request.body.getBytes());
				out.flush();
				GbaProxyManager.closeQuietly(out);
			}

			code = request.httpConnection.getResponseCode();
		}catch(Exception e){
			e.printStackTrace();
			request.complete(false, null, null);
			return;
		}
		InputStream inStream = null;
		// Header lines are walked by index until none is left; entries with an empty key, such as
		// the status line, are skipped.
		// Any non-200 code, including other 2xx, is reported as failure with no headers or body.
		if(code != HttpURLConnection.HTTP_OK) {
			Logger.info("http response code is not 200 ---" + code);
			int i = 0;
			while(request.httpConnection.getHeaderField(i) != null) {
				String key = request.httpConnection.getHeaderFieldKey(i);
				String value = request.httpConnection.getHeaderField(i);
				if(!TextUtils.isEmpty(key)){
					Logger.debug("[KEY]" + request.httpConnection.getHeaderFieldKey(i));
				}
				++i;
			}
			request.complete(false, null, null);
		}else{
			Map headers = new HashMap();
			int i = 0;
			while(request.httpConnection.getHeaderField(i) != null) {
				String key = request.httpConnection.getHeaderFieldKey(i);
				String value = request.httpConnection.getHeaderField(i);
				if(!TextUtils.isEmpty(key)){
					headers.put(request.httpConnection.getHeaderFieldKey(i), value);
					Logger.debug("[KEY]" + request.httpConnection.getHeaderFieldKey(i));
				}
				++i;
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try {
				inStream = request.httpConnection.getInputStream();
				byte[] buff = new byte[256];
				while(true) {
					int size = inStream.read(buff);
					// A read of 0 or -1 ends the body, which is decoded as a whole.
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
