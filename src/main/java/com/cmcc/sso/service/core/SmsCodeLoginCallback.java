/*
 * Result callback for command 18: passes the whole result bundle to the business thread's
 * resultSender, naming no extra keys.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of registerForRandom (command 18).
 */
final class SmsCodeLoginCallback implements ResultCallback {

	private BusinessThread thread;

	SmsCodeLoginCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		thread.resultSender.dispatchTaskResult(bundle);
	}
}
