package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.utils.Logger;

/**
 * Receives the service's result; a result for another request than the current one (for example
 * one that has timed out) is dropped.
 */
final class ServiceIpcCallback extends IPCCallback.Stub {

	private final AuthnHelperCore core;

	ServiceIpcCallback(AuthnHelperCore core) {
		this.core = core;
	}

	@Override
	public void callback(Bundle bundle) {
		if (bundle.getLong("reqestNumber") != core.requestNumber) {
			Logger.warn("result of an ended request, dropped");
			return;
		}
		core.onSdkCallback(bundle);
	}
}
