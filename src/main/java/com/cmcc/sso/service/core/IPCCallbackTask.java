/*
 * Delivers a result bundle to an IPCCallback on its own thread; any exception from the callback is
 * printed and swallowed so the thread ends normally.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;

final class IPCCallbackTask implements Runnable {

	private IPCCallback callback;

	private Bundle bundle;

	IPCCallbackTask(LoginCoordinator owner, IPCCallback callback, Bundle bundle) {
		this.callback = callback;
		this.bundle = bundle;
	}

	@Override
	public final void run() {
		try {
			callback.callback(bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
