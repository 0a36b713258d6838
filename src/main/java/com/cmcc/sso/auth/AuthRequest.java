package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

/**
 * Asks the server for the app password and openid of a sip app's user, proven by the user's btid.
 */
public final class AuthRequest extends AuthBase {

	public AuthRequest(Context context, String username, String appId, String traceId) {
		super(context, "KA", appId, traceId);
		this.username = username;
	}

	@Override
	protected void addParams() {
		params.put("username", username);
		// The btid stored for this user at an earlier sign-in is what proves the user.
		params.put("btid", KeyHandlerNative.getDecodedToken(context, username));
	}

	@Override
	protected void handleResult(Map headers) {
		reportResult(headers);
	}
}
