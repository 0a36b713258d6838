package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.utils.RSAUtil;

import java.util.Map;

/**
 * Resets a user's password, proven by a validcode from checkSmsCode or by the SMS code itself.
 */
public final class ValidCodeSmsTask extends AuthBase {

	private String password;
	private String validCode;
	private String smsCode;

	public ValidCodeSmsTask(Context context, String username, String password, String validCode, String smsCode, String appId, String traceId) {
		super(context, "RESET", appId, traceId);
		this.username = username;
		this.password = password;
		this.validCode = validCode;
		this.smsCode = smsCode;
	}

	@Override
	protected void addParams() {
		params.put("username", username);
		params.put("password", RSAUtil.getInstance(context).encrypt(password));
		params.put("validcode", validCode);
		params.put("smscode", smsCode);
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
