package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

/**
 * Checks an SMS code; the server answers with a validcode for the next step.
 */
public final class SmsValidateTask extends AuthBase {

	private String smsCode;
	private String busiType;

	public SmsValidateTask(Context context, String username, String smsCode, String busiType, String appId, String traceId) {
		super(context, "CHKSMS", appId, traceId);
		this.username = username;
		this.smsCode = smsCode;
		this.busiType = busiType;
	}

	@Override
	protected void addParams() {
		params.put("username", username);
		params.put("smscode", smsCode);
		// On success the validcode comes back in Query-Result and reaches the callback as a
		// string.
		params.put("busitype", busiType);
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
