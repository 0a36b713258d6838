/*
 * Authenticates with a username and SMS verification code, sending them with the RSA-encrypted
 * cnonce and the isSipApp flag. The response goes to the inherited parseResponse. persistKey
 * derives ha1 from the username and code, saves it in ConfigStore under HA1 plus the username, and
 * stores the key material in signed V2 form with this instance's cnonce.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.security.SecureRandom;
import java.util.Map;

/**
 * 短信验证码认证
 *
 */
public final class VerificationCodeAuth extends AuthBase {

	private String verificationCode;
	
	public VerificationCodeAuth(Context context, String username, String vCode, String isSipApp, String appId, String traceId) {
		super(context, "DUP", appId, traceId);
		
		this.username = username;
		this.verificationCode = vCode;
		this.isSipApp = isSipApp;
		this.cnonce = Base64Utils.md5Hex(Long.toString(new SecureRandom().nextLong()));
	}
	
	@Override
	protected void addParams() {
		params.put("username", username);
		params.put("verificationcode", verificationCode);
		params.put("enccnonce", RSAUtil.getInstance(context).encrypt(cnonce));
		params.put("isSipApp", isSipApp);
	}

	@Override
	protected void handleResult(Map map) {
		parseResponse(map);
	}

	@Override
	protected boolean persistKey(String passid, String nonce,
			long kslifetime, String btid, long expires, String mkey,
			String krand) {
		
		boolean isDone = false;
		
		// An empty nonce stores nothing and returns false before ha1 is ever saved.
		if (TextUtils.isEmpty(nonce)) {
			Logger.info("nonce is null");
			return isDone;
		}

		// ha1 is the MD5 hex of the username, a fixed middle part and the verification code.
		String ha1 = Base64Utils.md5Hex(username + ":auth.example:" + verificationCode);
		ConfigStore.putString(context, "HA1" + username, ha1);
		Logger.info("result : kslifetime=" + kslifetime);

		isDone = KeyHandlerNative.persistSignedKeyV2(context, passid,
				ha1, nonce, this.cnonce, kslifetime, btid, expires,
				mkey, krand);

		return isDone;
	}

}
