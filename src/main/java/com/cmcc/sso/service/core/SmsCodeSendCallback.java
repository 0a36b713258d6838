/*
 * Result callback for command 19: passes the whole result bundle to the business thread's
 * resultSender, naming no extra keys.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of resetPwdForRandom (command 19).
 */
final class SmsCodeSendCallback implements ResultCallback {

	private BusinessThread thread;

	SmsCodeSendCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		thread.resultSender.dispatchTaskResult(bundle);
	}
}
