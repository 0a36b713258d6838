package com.cmcc.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Receives the JSON result of a call to AuthnHelperCore, once, on its own thread.
 */
public interface TokenListener {

	/**
	 * Called on an SDK thread, so UI work must be posted to the main thread.
	 */
	void onGetTokenComplete(JSONObject result);
}
