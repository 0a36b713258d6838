/*
 * Delivers one JSON result to one TokenListener on whatever thread runs it; the core passed in is
 * not kept.
 */
package com.cmcc.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Hands a request's result to its listener.
 */
class ResultNotifyTask implements Runnable {

	private final TokenListener listener;
	private final JSONObject result;

	ResultNotifyTask(AuthnHelperCore core, TokenListener listener, JSONObject result) {
		this.listener = listener;
		this.result = result;
	}

	@Override
	public void run() {
		listener.onGetTokenComplete(result);
	}
}
