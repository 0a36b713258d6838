/*
 * Result callback for command 41: passes the whole result bundle to the business thread's
 * resultSender, naming no extra keys.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of the security code check (command 41).
 */
final class ReauthResultCallback implements ResultCallback {

	private BusinessThread thread;

	ReauthResultCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		thread.resultSender.dispatchTaskResult(bundle);
	}
}
