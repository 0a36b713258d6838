/*
 * Result callback for command 48: passes the whole result bundle to the business thread's
 * resultSender, naming no extra keys.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of setting the security code (command 48).
 */
final class SecCodeResultCallback implements ResultCallback {

	private BusinessThread thread;

	SecCodeResultCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		thread.resultSender.dispatchTaskResult(bundle);
	}
}
