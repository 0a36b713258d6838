package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of cleanSSO (command 9): once the server has ended the sign-on, the user's keys and
 * cache entry are removed.
 */
final class CleanSsoCallback implements ResultCallback {

	private BusinessThread thread;
	private String passId;

	CleanSsoCallback(BusinessThread thread, String passId) {
		this.thread = thread;
		this.passId = passId;
	}

	@Override
	public final void onResult(Bundle bundle) {
		// Keys and cache entry are removed only on 103000. The result is passed on whatever the
		// code.
		if (103000 == bundle.getInt("resultCode")) {
			// Keys are deleted before the cache entry.
			KeyHandlerNative.deleteKeystores(thread.context, passId);
			AuthCache.removeUserFromCache(thread.context, passId);
		}
		thread.resultSender.dispatchTaskResult(bundle);
	}
}
