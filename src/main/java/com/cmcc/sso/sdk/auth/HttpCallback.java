package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.utils.Logger;

/**
 * Receives the result of a request; a result for another request than the current one (for
 * example one that has timed out) is dropped.
 */
final class HttpCallback implements SimpleQuickHttpRequest.Callback {

	private final AuthnHelperCore core;

	HttpCallback(AuthnHelperCore core) {
		this.core = core;
	}

	@Override
	public void callback(Bundle bundle) {
		// The key is spelled "reqestNumber", as ServiceBindTask writes it. Once OverdueTimerTask
		// resets the number to -1, late results no longer match.
		if (bundle.getLong("reqestNumber") != core.requestNumber) {
			Logger.warn("result of an ended request, dropped");
			return;
		}
		core.onSdkCallback(bundle);
	}
}
