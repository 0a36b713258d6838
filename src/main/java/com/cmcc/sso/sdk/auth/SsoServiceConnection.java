package com.cmcc.sso.sdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.utils.Logger;

/**
 * Sends the request once SsoService is bound.
 */
final class SsoServiceConnection implements ServiceConnection {

	private final AuthnHelperCore core;
	private final Bundle params;

	SsoServiceConnection(AuthnHelperCore core, Bundle params) {
		this.core = core;
		this.params = params;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.debug("sso service connected");
		// Set before sendRequest so the request goes through this binding.
		core.ssoService = ISsoService.Stub.asInterface(service);
		// Sends the params fixed when this connection was made.
		AuthnHelperCore.sendRequest(core, params);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only logs and clears the service. The listener is not told here.
		Logger.warn("sso service disconnected");
		// A connection of an ended request must not take the service from the current one.
		if (core.serviceConnection == this) {
			core.ssoService = null;
		}
	}
}
