package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;

/**
 * Receives the bound service's result, which is handled as one of this process
 * (HttpCallback): a result for another request than the current one is dropped.
 */
final class ServiceIpcCallback extends IPCCallback.Stub {

	private final AuthnHelperCore core;

	ServiceIpcCallback(AuthnHelperCore core) {
		this.core = core;
	}

	@Override
	public void callback(Bundle bundle) {
		// Runs on a binder thread, and applies the same request number check as in-process
		// results.
		core.sdkCallback.callback(bundle);
	}
}
