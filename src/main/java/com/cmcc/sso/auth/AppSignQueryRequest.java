/*
 * Sends the app-signature query and turns its response into a result Bundle for the callback.
 * addParams fills the inherited params map, and handleResult reads the parsed response map: it
 * checks resultCode, unpacks Query-Result and fills in defaults before calling callback.onResult.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.utils.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * 应用签名校验
 */
public final class AppSignQueryRequest extends AuthBase {

	private String appId;

	/**
	 * 签名
	 */
	private String appSign;

	public AppSignQueryRequest(Context ctx, String appId, String appSign, String traceId) {
		super(ctx, "CK", ConfigReader.getServerUrl(ctx), "query", appId, traceId);
		this.appId = appId;
		this.appSign = appSign;
	}

	@Override
	protected final void addParams() {
		params.put("appid", appId);

		// appsign is sent only when non-empty.
		if (!TextUtils.isEmpty(appSign)) {
			params.put("appsign", appSign);
		}
	}

	@Override
	protected final void handleResult(Map data) {
		// A response without resultCode is reported as error 102222, and nothing else is read.
		if (!data.containsKey("resultCode")) {
			onError(102222);
			return;
		}

		// resultCode arrives as a String, so a non-numeric value makes parseInt throw
		// NumberFormatException instead of reaching onError.
		int resultCode = Integer.parseInt((String) data.get("resultCode"));
		Logger.info("resultCode=" + resultCode);

		// 103000 is the only code treated as success; any other value goes to onError unchanged.
		if (103000 != resultCode) {
			onError(resultCode);
			return;
		}
		
		Map<String, String> results = GbaProxyManager.parseParamMap((String) data.get("Query-Result"));
		
		Iterator iter = results.keySet().iterator();  
		String sourceId = "";
		String isSipApp = "";
		String epackage = "";
		String esign = "";
		
		// Only sourceId, isSipApp, epackage and esign are kept; other keys are just logged.
		while (iter.hasNext()) {  
		    String key = (String) iter.next();  
		    String val = results.get(key);  
		    Logger.info("name :"+ key); 
		    if ("sourceId".equals(key)) {
		    	sourceId = val;
		    } else if ("isSipApp".equals(key)) {
		    	isSipApp = val;
		    } else if ("epackage".equals(key)) {
				epackage = val;
			} else if ("esign".equals(key)) {
				esign = val;
			}
		} 
		
		// An empty isSipApp becomes "1". An empty sourceId becomes "100000" when the Bundle is
		// built. epackage and esign stay "".
		if (TextUtils.isEmpty(isSipApp)) {
			isSipApp = "1";
		}
				
		Logger.info("procAppSignCheck, resultCode = " + resultCode + ", sourceId = " + sourceId + ", isSipApp = " + isSipApp
				+ ", epackage = " + epackage + ", esign = " + esign);

		if (callback != null ) {
			Bundle bundle = new Bundle();
			bundle.putInt("resultCode",103000);
			bundle.putString("sourceid",TextUtils.isEmpty(sourceId) ? "100000" : sourceId);
			bundle.putString("issipapp",isSipApp);
			bundle.putString("epackage",epackage);
			bundle.putString("esign",esign);
			callback.onResult(bundle);
		}

	}

	/**
	 * No key is stored for this request; persistKey always returns false.
	 */
	@Override
	protected final boolean persistKey(String passid, String nonce, long kslifetime, String btid, long expires,
									   String mkey, String krand) {
		return false;
	}
}
