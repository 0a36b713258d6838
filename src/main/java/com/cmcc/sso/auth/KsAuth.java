/*
 * Asks for a service key using a btid from the GBA bootstrap and the ksnaf, sending a fresh cnonce
 * RSA-encrypted. parseResponse handles a 103000 answer and calls persistKey, which stores the key
 * with persistKeyEntryV3 and this same cnonce.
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
 * KS认证：以GBA引导得到的btid获取业务密钥
 *
 */
public final class KsAuth extends AuthBase {

	private String btid;
	private String ksnaf;

	public KsAuth(Context context, String btid, String ksnaf, String appId, String isSipApp, String traceId) {
		super(context, "GBA", appId, traceId);
		this.btid = btid;
		this.ksnaf = ksnaf;
		this.isSipApp = isSipApp;
		// An MD5 hex of a random long, made once for each request object.
		this.cnonce = Base64Utils.md5Hex(Long.toString(new SecureRandom().nextLong()));
	}

	@Override
	protected void addParams() {
		params.put("btid", btid);
		params.put("ksnaf", ksnaf);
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
		// Returning false makes parseResponse report an unknown error instead of success.
		if (TextUtils.isEmpty(nonce)) {
			Logger.info("nonce is null");
			return false;
		}
		return KeyHandlerNative.persistKeyEntryV3(context, passid, nonce, cnonce, kslifetime, btid, expires,
				mkey, krand);
	}
}
