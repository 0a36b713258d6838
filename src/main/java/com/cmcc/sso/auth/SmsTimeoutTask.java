/*
 * Fires once when the data-SMS wait scheduled by DataSmsAuth runs out. It aborts that
 * authentication and reports result code 102208 through the callback.
 */
package com.cmcc.sso.auth;

import android.os.Bundle;

import com.cmcc.sso.utils.Logger;

import java.util.TimerTask;

/**
 * SMS 验证超时任务计时,默认超时时间为8s
 */
final class SmsTimeoutTask extends TimerTask {
	
	private DataSmsAuth smsAuth;
	
	private ResultCallback callback;
	
	SmsTimeoutTask(DataSmsAuth smsAuth, ResultCallback callback) {
		this.smsAuth = smsAuth;
		this.callback = callback;
	}
	
	@Override
	public final void run() {
		Logger.debug("timer over, SmsHttp send datasms timeout.");
		smsAuth.abort();
		Bundle bundle = new Bundle();
		bundle.putInt("resultCode", 102208);
		callback.onResult(bundle);
	}

}
