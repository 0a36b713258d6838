package com.cmcc.sso.auth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Timer;

/**
 * 数据短信认证基类：短信携带cnonce发往服务器，发送成功后以同一cnonce请求密钥
 */
public abstract class SmsAuthBase extends AuthBase {

	private static final String ACTION_SENT = "com.cmcc.sso.DATA_SMS_SENT";

	protected Timer timer;
	protected PendingIntent sentIntent;
	protected final SmsSendState smsSendState = new SmsSendState();
	private BroadcastReceiver sentReceiver;
	/**
	 * Set on time-out or on a failed send. After that, send reports and server answers are
	 * ignored.
	 */
	private boolean aborted;

	protected SmsAuthBase(Context context, String isSipApp, String appId, String traceId) {
		super(context, "HS", appId, traceId);
		this.isSipApp = isSipApp;
	}

	/** Prepares the SMS: a new cnonce, the time-out timer and the intent that reports the sending. */
	@Override
	public void authenticate(ResultCallback callback) {
		// Sends nothing itself. The request to the server goes out only once the SMS is reported
		// sent.
		this.callback = callback;
		// A new cnonce for each attempt, carried in the SMS and, encrypted, in the request that
		// follows it.
		cnonce = Base64Utils.md5Hex(Long.toString(new SecureRandom().nextLong()));
		timer = new Timer();
		sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				smsSendState.setSent(getResultCode() == Activity.RESULT_OK);
			}
		};
		// The receiver is not exported and the intent names this package, so only this app's own
		// send report reaches it.
		context.getApplicationContext().registerReceiver(sentReceiver, new IntentFilter(ACTION_SENT),
				Context.RECEIVER_NOT_EXPORTED);
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		sentIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(ACTION_SENT).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
	}

	/** The data SMS: a head byte, the cnonce and a 20-byte tag. */
	protected byte[] buildContent() {
		byte[] cnonceBytes = cnonce.getBytes();
		// With a 32-character cnonce the SMS is 53 bytes: 1 + 32 + 20.
		byte[] content = new byte[cnonceBytes.length + 21];
		content[0] = 0x30;
		System.arraycopy(cnonceBytes, 0, content, 1, cnonceBytes.length);
		// getBytes uses the platform charset. The tag must encode to at least 20 bytes, or
		// arraycopy throws.
		System.arraycopy("[示例身份服务]".getBytes(), 0, content, cnonceBytes.length + 1, 20);
		return content;
	}

	/** Sends the data SMS; true when it was handed to the SIM. */
	protected abstract boolean sendData(int loopTime);

	@Override
	protected void addParams() {
		params.put("enccnonce", RSAUtil.getInstance(context).encrypt(cnonce));
		params.put("isSipApp", isSipApp);
	}

	@Override
	protected void handleResult(Map map) {
		// An answer that arrives after the time-out is ignored.
		if (aborted) {
			Logger.warn("data sms answer after time-out, ignored");
			return;
		}
		// Cancelled before parsing, so the time-out cannot fire on top of a real result.
		timer.cancel();
		parseResponse(map);
	}

	@Override
	protected boolean persistKey(String passid, String nonce, long kslifetime, String btid, long expires,
			String mkey, String krand) {
		return KeyHandlerNative.persistKeyEntry(context, passid, nonce, cnonce, kslifetime, btid, expires,
				mkey, krand);
	}

	/** Stops waiting: later reports of the SMS and answers of the server are ignored. */
	void abort() {
		aborted = true;
		unregister();
	}

	private void unregister() {
		try {
			context.getApplicationContext().unregisterReceiver(sentReceiver);
		} catch (Exception e) {
			Logger.debug("sms receiver already unregistered");
		}
	}

	/** Whether the data SMS went out; once it did, the key is asked for. */
	protected final class SmsSendState {

		public void setSent(boolean sent) {
			// The receiver is removed at the first report, so only that report counts.
			unregister();
			if (aborted) {
				return;
			}
			if (sent) {
				// Calls AuthBase.authenticate, which sends the request. Calling authenticate here
				// would set up the SMS all over again.
				SmsAuthBase.super.authenticate(callback);
			} else {
				aborted = true;
				timer.cancel();
				onError(102208);
			}
		}
	}
}
