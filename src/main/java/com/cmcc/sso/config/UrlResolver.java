package com.cmcc.sso.config;

/**
 * Turns a configured address into the one requested: trimmed, with a scheme when it has none.
 */
public final class UrlResolver {

	public static String resolve(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		// A blank address stays empty rather than becoming a bare scheme.
		if (url.length() > 0 && !url.contains("://")) {
			url = "https://" + url;
		}
		return url;
	}
}
