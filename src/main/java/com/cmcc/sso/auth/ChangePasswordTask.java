/*
 * Sends a CHPWD request with the username and both passwords RSA-encrypted through RSAUtil. The
 * answer goes through reportResult, so the callback gets its code, its desc and any Query-Result
 * pairs.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.utils.RSAUtil;

import java.util.Map;

/**
 * Changes a user's password, given the old one.
 */
public final class ChangePasswordTask extends AuthBase {

	private String password;
	private String newPassword;

	public ChangePasswordTask(Context context, String username, String password, String newPassword, String appId, String traceId) {
		super(context, "CHPWD", appId, traceId);
		this.username = username;
		this.password = password;
		this.newPassword = newPassword;
	}

	@Override
	protected void addParams() {
		params.put("username", username);
		params.put("password", RSAUtil.getInstance(context).encrypt(password));
		params.put("newpassword", RSAUtil.getInstance(context).encrypt(newPassword));
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
