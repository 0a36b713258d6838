/*
 * Sends an SSC request with the username, the btid stored for them and the security code
 * AES-encrypted under the user's stored key string. The answer goes through reportResult.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.proxy.GbaProxyManager;

import java.util.Map;

/**
 * Sets the user's security code, sent encrypted with the user's key.
 */
public final class SecCodeTask extends AuthBase {

	private String secCode;

	public SecCodeTask(Context context, String appId, String username, String secCode, String traceId) {
		super(context, "SSC", appId, traceId);
		this.username = username;
		this.secCode = secCode;
	}

	@Override
	protected void addParams() {
		params.put("username", username);
		params.put("btid", KeyHandlerNative.getDecodedToken(context, username));
		params.put("seccode", GbaProxyManager.aesEncrypt(KeyHandlerNative.getKeyString(context, username), secCode));
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
