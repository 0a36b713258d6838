package com.cmcc.sso.service.core;

import android.os.Bundle;

/**
 * Uploads the cached logs on a thread of its own.
 */
final class LogUploadRunnable implements Runnable {

	private AuthnResultReporter owner;

	/**
	 * taskInfo is not kept.
	 */
	LogUploadRunnable(AuthnResultReporter owner, Bundle taskInfo) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.uploadLogs();
	}
}
