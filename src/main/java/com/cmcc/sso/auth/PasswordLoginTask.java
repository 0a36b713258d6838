/*
 * Username and password sign-in. The password and a fresh cnonce are sent RSA-encrypted. A 103000
 * answer is stored through persistSignedKey together with a digest of the credentials and the
 * cnonce.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.security.SecureRandom;
import java.util.Map;

/**
 * 用户名密码认证
 *
 */
public final class PasswordLoginTask extends AuthBase {

	private String password;

	public PasswordLoginTask(Context context, String username, String password, String isSipApp, String appId, String traceId) {
		super(context, "UP", appId, traceId);
		this.username = username;
		this.password = password;
		this.isSipApp = isSipApp;
		this.cnonce = Base64Utils.md5Hex(Long.toString(new SecureRandom().nextLong()));
	}

	@Override
	protected void addParams() {
		params.put("username", username);
		params.put("password", RSAUtil.getInstance(context).encrypt(password));
		params.put("enccnonce", RSAUtil.getInstance(context).encrypt(cnonce));
		params.put("isSipApp", isSipApp);
	}

	@Override
	protected void handleResult(Map map) {
		parseResponse(map);
	}

	@Override
	protected boolean persistKey(String passid, String nonce, long kslifetime, String btid, long expires,
			String mkey, String krand) {
		// With no nonce nothing is stored, and the false return turns the answer into an unknown
		// error.
		if (TextUtils.isEmpty(nonce)) {
			Logger.info("nonce is null");
			return false;
		}
		// MD5 hex of the username, the realm and the password joined by colons; for 13800138000
		// and Passw0rd the input is "13800138000:auth.example:Passw0rd".
		String ha1 = Base64Utils.md5Hex(username + ":auth.example:" + password);
		return KeyHandlerNative.persistSignedKey(context, passid, ha1, nonce, cnonce, kslifetime, btid, expires,
				mkey, krand);
	}
}
