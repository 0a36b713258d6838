/*
 * Sends the cnonce as a binary data SMS to an address chosen by SIM type, then waits up to 8
 * seconds for the result. authenticate runs the base flow first and then calls sendData. It
 * schedules SmsTimeoutTask only when the send call succeeded and the inherited timer exists.
 * Otherwise it marks the inherited smsSendState as not sent.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.utils.Logger;

/**
 * 基于数据短信（SMSHTTP）的认证
 */
public final class DataSmsAuth extends SmsAuthBase {

	public DataSmsAuth(Context context, String isSipApp, String appId, String traceId) {
		super(context, isSipApp, appId, traceId);
	}

	@Override
	public final void authenticate(ResultCallback callback) {
		super.authenticate(callback);
		// 数据短信发送成功后启动8s超时计时
		if (sendData(0) && timer != null) {
			Logger.debug("timer set 8000ms, schedule start...");
			try {
				// The timeout task aborts this authentication and reports code 102208. If
				// scheduling fails, for example on a cancelled timer, the failure is only logged.
				timer.schedule(new SmsTimeoutTask(this, callback), 8000L);
			} catch (Exception e) {
				Logger.warn("sms sent timeout timer schedule failed...");
			}
		} else {
			smsSendState.setSent(false);
		}
	}
	
	/**
	 * 构造并发送数据短信
	 * @return 是否发送成功，成功后将进入等待8s的超时接收结果阶段
	 */
	@Override
	protected final boolean sendData(int loopTime) {
		boolean res = false;
		try {
			Logger.info("smshttp sendDataSMS, " + Thread.currentThread().getName());
			SmsManager smsManager = SmsManager.getDefault();
			
			byte[] content = cnonce.getBytes();
			final int length = 16 + 5; // 头字节1字节，标识文本20字节
			
			byte headChar = 0x30; // 头字节

			// The buffer holds one head byte, then the cnonce bytes, then exactly 20 bytes of the
			// label. For example, a 32-byte cnonce gives a 53-byte array: the head at offset 0,
			// the cnonce at 1..32 and the label at 33..52.
			byte[] contentBytes = new byte[content.length + length];
			contentBytes[0] = headChar;
			System.arraycopy(content, 0, contentBytes, 1, content.length);
			System.arraycopy("[示例身份服务]".getBytes(), 0, contentBytes, content.length + 1, 20);
			
			// An empty address for this SIM type means data SMS is not available, so the method
			// returns false without sending.
			int simType = GbaProxyManager.getSimCardType(context, 1);
			String address = ConfigReader.getSmsAddress(context,simType);
			
			// 当前SIM卡不支持数据短信
			if (TextUtils.isEmpty(address)) {
				Logger.warn("data sms not supported for this sim card.");
			} else {
				short port = 2000;
				// The message goes to port 2000 with only a sent intent. A true result only means
				// this call did not throw.
				smsManager.sendDataMessage(address, null, port,
						contentBytes, sentIntent, null);
				Logger.info("des address :" + address);
				res = true;
			}
		} catch (Exception e) {
			Logger.warn("send data message failed, privilidge is not granted.");
		}
		return res;
	}

}
