package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.auth.AppSignQueryRequest;
import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.sdk.auth.AuthnConstants;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;

/**
 * Command 2: checks the calling app's signature with the server, keeps the app info that
 * GbaProxyManager.queryAppInfo reads ("sourceid,issipapp" under the appid), then runs the
 * request's "nextcommandid".
 */
final class GetTokenTask implements ResultCallback {

	private Context context;
	private BusinessThread thread;

	GetTokenTask(Context context, BusinessThread thread) {
		this.context = context;
		this.thread = thread;
	}

	final void execute() {
		String packageName = thread.params.getString("packagename");
		byte[] signature = GbaProxyManager.getPackageSignature(context, packageName);
		// The MD5 is taken over the hex text of the signature bytes, not the raw bytes, so its
		// input's case follows bytesToHex. A package without a signature sends a null appSign.
		String appSign = signature == null ? null : Base64Utils.md5Hex(LogUtils.bytesToHex(signature));
		new AppSignQueryRequest(context, thread.params.getString("appid"), appSign, thread.params.getString("traceid"))
				.authenticate(this);
	}

	@Override
	public void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		if (code != 103000) {
			Logger.info("app sign check failed: " + code);
			// Network errors keep their code; any answer of the server is a refused signature.
			thread.resultSender.dispatchResultCode(code < 103000 ? code : 102202);
			return;
		}
		String packageName = thread.params.getString("packagename");
		String epackage = bundle.getString("epackage");
		// An empty or missing epackage does not restrict; otherwise it must equal the requesting
		// package.
		if (epackage != null && epackage.length() > 0 && !epackage.equals(packageName)) {
			thread.resultSender.dispatchResultCode(102202);
			return;
		}
		// Stored as "sourceid,issipapp". A missing value is written as the text "null", e.g.
		// "null,1".
		ConfigStore.putString(context, thread.params.getString("appid"),
				bundle.getString("sourceid") + "," + bundle.getString("issipapp"));
		// A missing nextcommandid reads as 0. commandid is overwritten so the handler sees the
		// command it runs.
		int next = thread.params.getInt("nextcommandid");
		thread.params.putInt("commandid", next);
		try {
			thread.dispatchCommand(next);
		} catch (RuntimeException e) {
			// As in BusinessThread.run: a failed handler is answered, which ends busy.
			e.printStackTrace();
			thread.resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
		}
	}
}
