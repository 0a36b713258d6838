/*
 * Data-SMS sign-in on a chosen SIM slot. SmsAuthBase.authenticate only prepares the cnonce, timer
 * and receiver; the key request is sent once SmsSendState reports the SMS as sent.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.utils.Logger;

/**
 * 指定卡槽的数据短信认证
 */
public final class DataSmsTask extends SmsAuthBase {

	public DataSmsTask(Context context, String isSipApp, String appId, String traceId) {
		super(context, isSipApp, appId, traceId);
	}

	public void authenticate(ResultCallback callback, int simId) {
		setSimId(simId);
		super.authenticate(callback);
		if (sendData(0)) {
			timer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					Logger.debug("timer over, data sms timeout.");
					// Aborting first makes a late send report or server answer be ignored; the
					// error comes after 8000 ms.
					abort();
					onError(102208);
				}
			}, 8000L);
		} else {
			// Failing to hand the SMS over ends at once with the same 102208 error and cancels the
			// timer.
			smsSendState.setSent(false);
		}
	}

	@Override
	protected boolean sendData(int loopTime) {
		return GbaProxyManager.sendDataSms(context, getSimId(), buildContent(), sentIntent);
	}
}
