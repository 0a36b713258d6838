package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of openSecurityCodeActivity (command 40): whether a security code is set, and where it is described.
 */
final class QueryResultCallback implements ResultCallback {

	private BusinessThread thread;

	QueryResultCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		// Unlike most commands, two extra keys are passed on.
		thread.resultSender.dispatchTaskResult(bundle, "ifsetsecuritycode", "secdescurl");
	}
}
