/*
 * When fired, reports the request as failed through complete(false, null, null), the same call
 * HttpsRequestThread makes on an exception.
 */
package com.cmcc.sso.utils;

import java.util.TimerTask;

/**
 * Title: TimeoutTask.java
 * Description: 超时定时器
 */
final class TimeoutTask extends TimerTask {
	private HttpRequest httpRequest = null;

	TimeoutTask(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	@Override
	public void run() {
		this.httpRequest.complete(false, null, null);
	}
}
