package com.cmcc.sso.utils;

import android.content.Context;

import com.cmcc.sso.config.ConfigReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the sign-in server that this phone is the user's master phone, by a token of its key made
 * for the app's sourceid and the request's traceid.
 */
public final class MasterPhoneNotifier {

	private static final MasterPhoneNotifier instance = new MasterPhoneNotifier();

	public static MasterPhoneNotifier getInstance() {
		return instance;
	}

	public void send(Context context, String btid, String sourceId, String traceId) {
		Map headers = new HashMap();
		// Values are put between quotes unescaped, so none may hold a double quote.
		headers.put("Authorization", "MP btid=\"" + btid + "\",sourceid=\"" + sourceId + "\",traceid=\"" + traceId + "\"");
		// Nothing comes back to the caller. The answer's resultCode header is only logged.
		new HttpRequest(ConfigReader.getServerUrl(context), headers, null, new ResultCallback() {
			@Override
			public void onResult(Map headers, String body) {
				Logger.debug("master phone notified: " + (headers == null ? null : headers.get("resultCode")));
			}
		}).send();
	}
}
