/*
 * Stamps a request bundle with a fresh trace id and the client SDK version, then hands it with its
 * listener to the AuthnHelperCore queue.
 */
package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.authn.RequestContext;
import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.utils.LogUtils;

/**
 * Gives the request its traceid and the client's sdkVersion, and queues it.
 */
final class EnqueueTask implements Runnable {

	private final AuthnHelperCore core;
	private final Bundle params;
	private final TokenListener listener;

	EnqueueTask(AuthnHelperCore core, Bundle params, TokenListener listener) {
		this.core = core;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Each run writes a new random traceid, replacing any value the caller put under that key.
		params.putString("traceid", LogUtils.randomUuid());
		params.putString("sdkVersion", SdkInfo.VERSION);
		AuthnHelperCore.addRequest(core, new RequestContext(params, listener));
	}
}
