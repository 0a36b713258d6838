/*
 * Delivers a result bundle to a SimpleQuickHttpRequest callback on its own thread, then cancels
 * the owner's business thread.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.service.SimpleQuickHttpRequest;

final class SimpleCallbackTask implements Runnable {

	private SimpleQuickHttpRequest.Callback callback;

	private Bundle bundle;

	private LoginCoordinator owner;

	SimpleCallbackTask(LoginCoordinator owner, SimpleQuickHttpRequest.Callback callback,	Bundle bundle) {
		this.owner = owner;
		this.callback = callback;
		this.bundle = bundle;
	}

	@Override
	public final void run() {
		try {
			callback.callback(bundle);
			// Reached only if the callback returned normally. An exception skips the cancel and is
			// only printed.
			owner.businessThread.cancelThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
