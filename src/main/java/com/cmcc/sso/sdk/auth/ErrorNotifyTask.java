package com.cmcc.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Hands an input error to the listener of a call that was refused before it was queued.
 */
final class ErrorNotifyTask extends ResultNotifyTask {

	/**
	 * Behaves exactly like ResultNotifyTask; the type only marks results of refused calls.
	 */
	ErrorNotifyTask(AuthnHelperCore core, TokenListener listener, JSONObject result) {
		super(core, listener, result);
	}
}
