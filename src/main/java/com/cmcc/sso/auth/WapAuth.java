/*
 * Authenticates over the current connection using the WP scheme with an RSA-encrypted cnonce. It
 * starts in the NET access type for the SIM given by simId. When handleCert receives a certificate
 * value, it switches to the WP access type, adds that value as the cert parameter and runs
 * authenticate again. Returned keys are stored with persistKeyEntryV2.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.security.SecureRandom;
import java.util.Map;

/**
 * 基于WP方式进行认证
 *
 */
public final class WapAuth extends AuthBase {

	public WapAuth(Context context, String isSipApp, String appId,
			int simId, String traceId) {
		super(context, "WP", appId, traceId);

		this.isSipApp = isSipApp;
		cnonce = Base64Utils.md5Hex(Long.toString(new SecureRandom().nextLong()));
		setSimId(simId);
		initWapType(true, null);
	}

	@Override
	protected void addParams() {
		params.put("kek", RSAUtil.getInstance(context).encrypt(cnonce));
		params.put("isSipApp", isSipApp);
	}

	@Override
	protected void handleCert(String imsi) {
		initWapType(false, imsi);
		// Re-runs the whole flow with the updated access type and the cert parameter now in
		// params.
		authenticate(callback);
	}

	/**
	 * 对移动联通的联网方式进行区分
	 * @param useNet 为true时使用NET接入方式，否则使用WP接入方式并附带证书
	 * @param cert 证书信息
	 */
	private void initWapType(boolean useNet, String cert) {
		// SIM type 2 selects the CU names and type 3 the CT names. Any other type leaves
		// accessType unchanged.
		int wapType = GbaProxyManager.getSimCardType(context, getSimId());
		Logger.warn("initNonWap ： wapType " + wapType + " ,simId " + getSimId());
		if (!useNet) {
			if (wapType == 2)
				accessType = "CU_WP";
			else if (wapType == 3) {
				accessType = "CT_WP";
			}
			// The cert parameter is set only for the WP variant, even when cert is null.
			params.put("cert", cert);
		} else {
			if (wapType == 2)
				accessType = "CU_NET";
			else if (wapType == 3) {
				accessType = "CT_NET";
			}
		}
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
		// An empty nonce means nothing is stored and false is returned.
		if (TextUtils.isEmpty(nonce)) {
			Logger.info("nonce is null");
			return isDone;
		}

		Logger.info("result : kslifetime=" + kslifetime);

		isDone = KeyHandlerNative.persistKeyEntryV2(context, passid,
				nonce, this.cnonce, kslifetime, btid, expires,
				mkey, krand);

		return isDone;
	}

}
