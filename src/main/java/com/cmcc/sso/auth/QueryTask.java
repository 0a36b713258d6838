package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.ConfigReader;

import java.util.Map;

/**
 * Asks whether the user has set a security code (ifsetsecuritycode) and where it is described (secdescurl).
 */
public final class QueryTask extends AuthBase {

	public QueryTask(Context context, String appId, String username, String traceId) {
		// The parameters go in a header named "query" rather than Authorization.
		super(context, "QSC", ConfigReader.getServerUrl(context), "query", appId, traceId);
		this.username = username;
	}

	@Override
	protected void addParams() {
		params.put("username", username);
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
