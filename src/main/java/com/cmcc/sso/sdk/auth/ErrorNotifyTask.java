package com.cmcc.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Hands an input error to its listener.
 */
final class ErrorNotifyTask implements Runnable {

	private final TokenListener listener;
	private final JSONObject result;

	ErrorNotifyTask(AuthnHelperCore core, TokenListener listener, JSONObject result) {
		this.listener = listener;
		this.result = result;
	}

	@Override
	public void run() {
		listener.onGetTokenComplete(result);
	}
}
