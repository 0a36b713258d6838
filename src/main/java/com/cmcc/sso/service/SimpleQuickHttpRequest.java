package com.cmcc.sso.service;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.service.core.BusinessThread;

/**
 * Runs one request in this process, on a business thread of its own, without binding the service.
 */
public final class SimpleQuickHttpRequest {

	/** Receives the result bundle of the request. */
	public interface Callback {

		void callback(Bundle bundle);
	}

	private final Context context;

	public SimpleQuickHttpRequest(Context context) {
		this.context = context;
	}

	/** The thread ends after it has called back. */
	public void request(Bundle params, Callback callback) {
		// A new business thread per request, so in-process requests never share a queue.
		SsoServiceDao thread = new BusinessThread(context);
		thread.startProcess();
		thread.addSimplePacket(params, callback);
	}
}
