package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;

/**
 * Result of checkSmsCode (command 17), with the validcode for the next step.
 */
final class SmsValidateCallback implements ResultCallback {

	private BusinessThread thread;

	SmsValidateCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle bundle) {
		// validcode is passed on for the step that follows.
		thread.resultSender.dispatchTaskResult(bundle, "validcode");
	}
}
