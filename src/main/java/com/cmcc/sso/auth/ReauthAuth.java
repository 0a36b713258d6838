/*
 * Re-authenticates with a key already stored for the username. The request carries the decoded
 * token as btid and the seccode AES-encrypted under the stored key string. The response is not
 * parsed for new keys: handleResult turns its result code and description into a bundle for the
 * callback, and persistKey stores nothing.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.sdk.auth.AuthnConstants;

import java.util.Map;

/**
 * Key复用机制
 *
 */
public final class ReauthAuth extends AuthBase {

	private String seccode;

	public ReauthAuth(Context context, String appId, String username,
			String seccode, String traceId) {
		super(context, "SC", ConfigReader.getServerUrl(context),	"reAuthorization", appId, traceId);
		this.username = username;
		this.seccode = seccode;
	}

	@Override
	protected void addParams() {
		params.put("btid",
				KeyHandlerNative.getDecodedToken(context, username));
		params.put(
				"seccode",
				GbaProxyManager.aesEncrypt(KeyHandlerNative.getKeyString(context,
						username), seccode));
		params.put("username", username);
	}
	
	@Override
	protected void handleResult(Map map) {
		// A response without resultCode is reported through onError with 102222.
		if (!map.containsKey("resultCode")) {
			onError(102222);
		} else {
			// A non-numeric resultCode makes parseInt throw, and this method does not catch it.
			int resultCode = Integer.parseInt((String) map.get("resultCode"));
			String desc = (String) map.get("desc");
			// Server code 103000 is mapped to the client success code and every other code passes
			// through unchanged. A missing desc becomes an empty string.
			if (103000 == resultCode) {
				resultCode = AuthnConstants.CLIENT_CODE_SUCCESS;
			}
			Bundle result = new Bundle();
			result.putInt("resultCode", resultCode);
			result.putString("resultString", desc == null ? "" : desc);
			callback.onResult(result);
		}
	}

	@Override
	protected boolean persistKey(String passid, String nonce,
			long kslifetime, String btid, long expires, String mkey,
			String krand) {
		return false;
	}

}
