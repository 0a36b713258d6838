package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.utils.RSAUtil;

import java.util.Map;

/**
 * Registers a user, proven by a validcode from checkSmsCode or by the SMS code itself; the
 * password reset (ValidCodeSmsTask) is sent in the same form.
 */
public class ValidCodeLoginTask extends AuthBase {

	private String password;
	private String validCode;
	private String smsCode;

	public ValidCodeLoginTask(Context context, String username, String password, String validCode, String smsCode, String appId, String traceId) {
		this(context, "REG", username, password, validCode, smsCode, appId, traceId);
	}

	/**
	 * type is REG for registration and RESET for ValidCodeSmsTask; the fields are the same.
	 */
	ValidCodeLoginTask(Context context, String type, String username, String password, String validCode, String smsCode, String appId, String traceId) {
		super(context, type, appId, traceId);
		this.username = username;
		this.password = password;
		this.validCode = validCode;
		this.smsCode = smsCode;
	}

	/**
	 * Final, so registration and reset always send the same parameters.
	 */
	@Override
	protected final void addParams() {
		params.put("username", username);
		params.put("password", RSAUtil.getInstance(context).encrypt(password));
		// Either proof may be null. A null pair is dropped from the header, so only the proof
		// given is sent.
		params.put("validcode", validCode);
		params.put("smscode", smsCode);
	}

	@Override
	protected final void handleResult(Map map) {
		reportResult(map);
	}
}
