package com.cmcc.sso.service.core;

import android.content.Context;

import com.cmcc.sso.utils.LogCache;

/**
 * Runs before every command: checks the log upload configuration once a day.
 */
final class CacheCheckTask {

	private Context context;
	private BusinessThread thread;

	CacheCheckTask(Context context, BusinessThread thread) {
		this.context = context;
		this.thread = thread;
	}

	final void execute() {
		// The due check comes first; a reporter is created only when a check is due.
		if (LogCache.shouldCheckUploadConfig(context)) {
			new AuthnResultReporter(context, thread).checkUploadConfig();
		}
	}
}
