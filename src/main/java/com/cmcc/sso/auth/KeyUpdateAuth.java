/*
 * Runs a key-update request carrying an RSA-encrypted fresh cnonce, the BTID and sqn, and stores
 * the returned key material in the form named by the response's auth type. addParams supplies the
 * request fields and handleResult passes the response map to the inherited parseResponse. Keys are
 * written in persistKeyWithType; the plain persistKey override stores nothing and returns false.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.security.SecureRandom;
import java.util.Map;

/**
 * key 更新流程
 *
 */
public final class KeyUpdateAuth extends AuthBase {

	/**
	 * BTID
	 */
	private String btid;
	
	/**
	 * sqn
	 */
	private long sqn;
	
	
	public KeyUpdateAuth(Context context, String isSipApp, String appId, String btid,
			String username, long sqn, String traceId) {
		super(context, "UPD_KS", ConfigReader.getServerUrl(context), "Authorization", appId, traceId);
		this.isSipApp = isSipApp;
		// Each instance gets a new random cnonce. It is sent encrypted in addParams and also
		// passed to every store call, so the request and the stored key share it.
		this.cnonce = Base64Utils.md5Hex(Long.toString(new SecureRandom().nextLong()));
		this.btid = btid;
		this.username = username;
		this.sqn = sqn;
	}
	
	@Override
	protected void addParams() {
		params.put("enccnonce", RSAUtil.getInstance(context).encrypt(cnonce));
		params.put("isSipApp", isSipApp);
		params.put("BTID", btid);
		// sqn is sent as its decimal string.
		params.put("sqn", "" + sqn);
	}

	@Override
	protected void handleResult(Map map) {
		parseResponse(map);		
	}

	@Override
	protected boolean persistKey(String passid, String nonce,
			long kslifetime, String btid, long expires, String mkey,
			String krand) {
		return false;
	}
	
	@Override
	protected boolean persistKeyWithType(String passid, String nonce,
			long kslifetime, String btid, String mkey, long expires,
			String krand, String privateKey, String type) {
		
		Logger.info("UPDATE KS : AUTHTYPE=" + type + ",kslifetime=" + kslifetime);
		
		boolean isDone = false;
		
		// Every text argument, mkey included, must be non-empty. Otherwise nothing is stored and
		// false is returned.
		if (TextUtils.isEmpty(passid) || TextUtils.isEmpty(nonce)
				|| TextUtils.isEmpty(btid) || TextUtils.isEmpty(mkey)
				|| TextUtils.isEmpty(krand) || TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(type)) {
			Logger.info("param is null");
			return isDone;
		}
		
		// The type picks the store routine: GBA uses V3, WP uses V2, HS uses the first form, and
		// DUP and UP use the signed forms. Any other type leaves isDone false.
		if ("GBA".equals(type)) {
			isDone = KeyHandlerNative.persistKeyEntryV3(context, passid, nonce, cnonce, kslifetime, btid, expires, krand, privateKey);
		} else if ("WP".equals(type)) {
			isDone = KeyHandlerNative.persistKeyEntryV2(context, passid, nonce, cnonce, kslifetime, btid, expires, krand, privateKey);
		} else if ("HS".equals(type)) {
			isDone = KeyHandlerNative.persistKeyEntry(context, passid, nonce, cnonce, kslifetime, btid, expires, krand, privateKey);
		} else if ("DUP".equals(type)) {
			
			// For DUP and UP, ha1 is the MD5 hex of the username plus a fixed suffix with nothing
			// after it. VerificationCodeAuth, by contrast, appends the verification code.
			String ha1 = Base64Utils.md5Hex(username + ":auth.example:");
			isDone = KeyHandlerNative.persistSignedKeyV2(context, passid, ha1, nonce, cnonce, kslifetime, btid, expires, krand, privateKey);
		} else if ("UP".equals(type)) {
			String ha1 = Base64Utils.md5Hex(username + ":auth.example:");
			isDone = KeyHandlerNative.persistSignedKey(context, passid, ha1, nonce, cnonce, kslifetime, btid, expires, krand, privateKey);
		}
		
		return isDone;
	}

}
