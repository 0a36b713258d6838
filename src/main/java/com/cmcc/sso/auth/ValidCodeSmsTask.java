package com.cmcc.sso.auth;

import android.content.Context;

/**
 * Resets a user's password, proven by a validcode from checkSmsCode or by the SMS code itself.
 */
public final class ValidCodeSmsTask extends ValidCodeLoginTask {

	public ValidCodeSmsTask(Context context, String username, String password, String validCode, String smsCode, String appId, String traceId) {
		// Differs from registration only in the auth type RESET.
		super(context, "RESET", username, password, validCode, smsCode, appId, traceId);
	}
}
