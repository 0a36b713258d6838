/*
 * Sends a CLEAN request with the passid and the btid stored for it; the passid is held in
 * username. The simId chooses which SIM's IMSI AuthBase adds.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import java.util.Map;

/**
 * Ends the user's sign-on at the server.
 */
public final class CleanSsoTask extends AuthBase {

	public CleanSsoTask(Context context, String passid, String appId, int simId, String traceId) {
		super(context, "CLEAN", appId, traceId);
		this.username = passid;
		setSimId(simId);
	}

	@Override
	protected void addParams() {
		params.put("passid", username);
		params.put("btid", KeyHandlerNative.getDecodedToken(context, username));
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
