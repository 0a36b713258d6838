package com.cmcc.sso.service.core;

import android.content.Context;

import com.cmcc.sso.utils.ConfigStore;

/**
 * Clears the authn result cache once its result has been called back.
 */
final class AuthnCacheCleaner {

	private Context context;

	/**
	 * thread is not kept; only the context is used.
	 */
	AuthnCacheCleaner(Context context, BusinessThread thread) {
		this.context = context;
	}

	final void clean() {
		ConfigStore.putString(context, "KS_AUTHN_RESULT_CACHE", "");
	}
}
