package com.cmcc.sso.sdk.auth;

import java.util.TimerTask;

import com.cmcc.sso.utils.Logger;

/**
 * Ends a request that the service has not answered in time; its late result is then dropped.
 */
final class OverdueTimerTask extends TimerTask {

	private final AuthnHelperCore core;

	OverdueTimerTask(AuthnHelperCore core) {
		this.core = core;
	}

	@Override
	public void run() {
		Logger.warn("request overdue...");
		// The number is reset before the error is sent, so a result that arrives meanwhile is
		// dropped rather than reported a second time.
		AuthnHelperCore.resetRequestNumber(core, -1L);
		AuthnHelperCore.notifyErrorCode(core, 102102);
	}
}
