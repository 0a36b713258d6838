/*
 * Binds SsoService for one request, and the core's connection sends the request once bound; when
 * binding fails, the request runs in this process under the overdue timer.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.service.SsoService;
import com.cmcc.sso.utils.Logger;

/**
 * Binds SsoService for the request; where it cannot be bound, the request runs in this process.
 */
final class ServiceBindTask implements Runnable {

	private final AuthnHelperCore core;
	private final Bundle params;

	ServiceBindTask(AuthnHelperCore core, Bundle params) {
		this.core = core;
		this.params = params;
	}

	@Override
	public void run() {
		Context context = core.context.getApplicationContext();
		if (context.bindService(new Intent(context, SsoService.class), core.serviceConnection, Context.BIND_AUTO_CREATE)) {
			return;
		}
		Logger.warn("binding sso service failed, running in process...");
		// If the timer cannot start, the request is answered with 102204 and never sent.
		if (!core.startOverdueTimer(params)) {
			AuthnHelperCore.notifyErrorCode(core, 102204);
			return;
		}
		// The current time becomes the request number, and HttpCallback drops any result whose
		// "reqestNumber" differs, so it is set before the request starts.
		core.requestNumber = System.currentTimeMillis();
		params.putLong("reqestNumber", core.requestNumber);
		new SimpleQuickHttpRequest(core.context).request(params, core.sdkCallback);
	}
}
