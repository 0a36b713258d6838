/*
 * Result callback for command 12: passes the whole result bundle to the business thread's
 * resultSender, naming no extra keys.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of changePassword (command 12).
 */
final class ChangePasswordCallback implements ResultCallback {

	private BusinessThread thread;

	ChangePasswordCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		thread.resultSender.dispatchTaskResult(bundle);
	}
}
