/*
 * Result callback for command 13: passes the whole result bundle to the business thread's
 * resultSender, naming no extra keys.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of getSmsCode (command 13).
 */
final class BusinessTypeCallback implements ResultCallback {

	private BusinessThread thread;

	BusinessTypeCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		thread.resultSender.dispatchTaskResult(bundle);
	}
}
