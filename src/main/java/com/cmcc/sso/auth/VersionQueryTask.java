package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.config.SdkInfo;

import java.util.Map;

/**
 * Asks the server whether a newer SDK package than this one exists; the answer offers its
 * version, download url, hash, filedir and timestamp.
 */
public final class VersionQueryTask extends AuthBase {

	public VersionQueryTask(Context context, String appId, String traceId) {
		super(context, "VER", appId, traceId);
	}

	@Override
	protected void addParams() {
		// The running SDK's own version, for the server to compare.
		params.put("version", SdkInfo.getJarVersion());
	}

	@Override
	protected void handleResult(Map map) {
		reportResult(map);
	}
}
