/*
 * Handles the server's answer to the log upload configuration check: it logs the result code and
 * passes the "config" string to LogCache.applyUploadConfig whatever the code is, and sends nothing
 * to a client.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.utils.LogCache;
import com.cmcc.sso.utils.Logger;

/**
 * Applies the log upload configuration that the server sent.
 */
final class UploadConfigCallback implements ResultCallback {

	private AuthnResultReporter owner;

	UploadConfigCallback(AuthnResultReporter owner) {
		this.owner = owner;
	}

	@Override
	public final void onResult(Bundle data) {
		Logger.debug("upload config checked: " + data.getInt("resultCode"));
		LogCache.applyUploadConfig(owner.context, data.getString("config"));
	}
}
