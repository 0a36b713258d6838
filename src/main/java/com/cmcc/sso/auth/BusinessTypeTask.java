package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

/**
 * Asks the server to send an SMS code to the user for a business type.
 */
public final class BusinessTypeTask extends AuthBase {

	private String busiType;

	/**
	 * busiType goes to the server as busitype, as given. Nothing from the answer is stored.
	 */
	public BusinessTypeTask(Context context, String username, String busiType, String appId, String traceId) {
		super(context, "SMSCODE", appId, traceId);
		this.username = username;
		this.busiType = busiType;
	}

	@Override
	protected void addParams() {
		params.put("username", username);
		params.put("busitype", busiType);
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
