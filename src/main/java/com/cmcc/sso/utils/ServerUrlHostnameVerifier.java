/*
 * Accepts a TLS hostname only when a server URL was supplied and the platform's default
 * HostnameVerifier accepts the hostname for the session; the URL's value is not otherwise compared
 * with the hostname.
 */
package com.cmcc.sso.utils;

import android.text.TextUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Title: ServerUrlHostnameVerifier.java
 * Description: 服务器域名校验，要求服务器地址不为空并通过系统默认域名校验
 */
final class ServerUrlHostnameVerifier implements HostnameVerifier {
	private String serverUrl = null;

	public ServerUrlHostnameVerifier(HttpRequest httpRequest, String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		Logger.debug("---host name: " + hostname);
		boolean verified = true;
		if(TextUtils.isEmpty(this.serverUrl)) {
			Logger.error("serverUrl is empty!");
			verified = false;
		} else {
			verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

		return verified;
	}
}
