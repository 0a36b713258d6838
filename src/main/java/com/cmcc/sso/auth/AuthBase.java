package com.cmcc.sso.auth;

import android.content.Context;
import android.net.Network;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.sdk.auth.AuthnConstants;
import com.cmcc.sso.utils.HttpRequest;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the sign-in server. It is sent as one header (named by the header argument,
 * "Authorization" by default) whose value is the auth type followed by key="value" pairs from
 * params; the server answers in the headers "resultCode", "desc", "Query-Result" and
 * "Authentication-Info", the last two in the same key="value" form.
 */
public abstract class AuthBase {

	protected Context context;
	/**
	 * Insertion order is the header order: appid, traceid, imsi, then the subclass's own
	 * parameters.
	 */
	protected Map params = new LinkedHashMap();
	protected ResultCallback callback;
	protected String username;
	protected String cnonce;
	protected String isSipApp;
	protected String accessType;

	private String url;
	private String header;
	private String appId;
	private String traceId;
	/**
	 * -1 means no SIM was chosen, so getImsi falls back to the default IMSI.
	 */
	private int simId = -1;
	private Network network;

	protected AuthBase(Context context, String accessType, String appId, String traceId) {
		this(context, accessType, ConfigReader.getServerUrl(context), "Authorization", appId, traceId);
	}

	protected AuthBase(Context context, String accessType, String url, String header, String appId, String traceId) {
		this.context = context;
		this.accessType = accessType;
		this.url = url;
		this.header = header;
		this.appId = appId;
		this.traceId = traceId;
	}

	public int getSimId() {
		return simId;
	}

	public void setSimId(int simId) {
		this.simId = simId;
	}

	/** Sends the following requests over the given network; null clears it. */
	protected void bindNetwork(Network network) {
		this.network = network;
	}

	public void authenticate(ResultCallback callback) {
		// Stored first, because onError, parseResponse and reportResult all report to it.
		this.callback = callback;
		params.put("appid", appId);
		if (!TextUtils.isEmpty(traceId)) {
			params.put("traceid", traceId);
		}
		// The IMSI of the SIM used identifies the subscriber, as the operator's network would.
		String imsi = getImsi();
		if (!TextUtils.isEmpty(imsi)) {
			params.put("imsi", imsi);
		}
		addParams();
		StringBuilder value = new StringBuilder(accessType);
		String separator = " ";
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// A null value drops the pair entirely, so an optional parameter that was not given
			// leaves no key in the header.
			if (entry.getValue() != null) {
				value.append(separator).append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
				// The first pair follows the type after a space and the rest follow commas, e.g.
				// UP appid="a",username="u".
				separator = ",";
			}
		}
		Map headers = new LinkedHashMap();
		headers.put(header, value.toString());
		Logger.debug(header + ": " + value);
		new HttpRequest(url, headers, null, new com.cmcc.sso.utils.ResultCallback() {
			@Override
			public void onResult(Map responseHeaders, String body) {
				onResponse(responseHeaders);
			}
		}).send(network);
	}

	/**
	 * simId is 1-based into the comma-separated list. For "A,B", simId 2 gives B. simId 3 or -1
	 * gives the default IMSI, or A when there is no default.
	 */
	private String getImsi() {
		String imsis = GbaProxyManager.getImsiList(context);
		if (TextUtils.isEmpty(imsis)) {
			return null;
		}
		String[] list = imsis.split(",");
		if (simId > 0 && simId <= list.length) {
			return list[simId - 1];
		}
		String imsi = GbaProxyManager.getDefaultImsi(context);
		return TextUtils.isEmpty(imsi) ? list[0] : imsi;
	}

	private void onResponse(Map headers) {
		// No headers means no answer from the server.
		if (headers == null) {
			onError(102102);
			return;
		}
		// Kept before it is used, so that an answer whose handling is cut off is replayed at
		// the next start of the service.
		LogUtils.saveAuthnCache(context, headers, appId, isSipApp, accessType, username, cnonce);
		handleResult(headers);
	}

	/** Reports an error code to the callback. */
	protected void onError(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("resultCode", code);
		if (callback != null) {
			callback.onResult(bundle);
		}
	}

	/**
	 * Hands a saved server answer to the callback again, as if it had just arrived.
	 */
	public void replay(Map headers, String cnonce, ResultCallback callback) {
		// Subclasses' persistKey stores cnonce, so the saved cnonce must be restored before the
		// answer is parsed.
		this.cnonce = cnonce;
		this.callback = callback;
		parseResponse(headers);
	}

	/**
	 * A 103000 answer becomes the stored key and a bundle of the user (resultCode, username,
	 * passid, sqn, btid, msisdn, email, authntype, password, openid, operator); a non-CMCC answer
	 * (103227, 103228) goes to handleCert; any other code reaches the callback as it is.
	 */
	protected void parseResponse(Map headers) {
		if (!headers.containsKey("resultCode")) {
			onError(102222);
			return;
		}
		// A resultCode that is not numeric throws NumberFormatException out of this method.
		int code = Integer.parseInt((String) headers.get("resultCode"));
		if (103227 == code || 103228 == code) {
			handleCert(GbaProxyManager.getImsi(context));
			return;
		}
		if (103000 != code) {
			Bundle bundle = new Bundle();
			bundle.putInt("resultCode", code);
			bundle.putString("resultString", (String) headers.get("desc"));
			callback.onResult(bundle);
			return;
		}
		Map info = GbaProxyManager.parseParamMap((String) headers.get("Authentication-Info"));
		if (info == null) {
			onError(102224);
			return;
		}
		String passid = (String) info.get("passid");
		String type = (String) info.get("authtype");
		// The key is stored before the callback hears of success. If storing fails, the caller
		// gets an unknown error instead of 103000.
		boolean done = persistKeyWithType(passid, (String) info.get("nonce"), parseLong(info.get("kslifetime")),
				(String) info.get("btid"), (String) info.get("mkey"), parseLong(info.get("expires")),
				(String) info.get("krand"), (String) info.get("mac"), type);
		if (!done) {
			Logger.warn("persisting ks failed");
			onError(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("resultCode", 103000);
		bundle.putString("username", (String) info.get("username"));
		bundle.putString("passid", passid);
		// A missing or non-numeric sqn is reported as 0.
		bundle.putLong("sqn", parseLong(info.get("sqn")));
		bundle.putString("btid", (String) info.get("btid"));
		bundle.putString("msisdn", (String) info.get("msisdn"));
		bundle.putString("email", (String) info.get("email"));
		bundle.putString("authntype", type);
		bundle.putString("password", (String) info.get("password"));
		bundle.putString("openid", (String) info.get("openid"));
		bundle.putString("operator", (String) info.get("operator"));
		callback.onResult(bundle);
	}

	/**
	 * The answer of a request that stores no key: its code, its desc as resultString and the
	 * pairs of its Query-Result header.
	 */
	protected void reportResult(Map headers) {
		if (!headers.containsKey("resultCode")) {
			onError(102222);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("resultCode", Integer.parseInt((String) headers.get("resultCode")));
		bundle.putString("resultString", (String) headers.get("desc"));
		Map result = GbaProxyManager.parseParamMap((String) headers.get("Query-Result"));
		if (result != null) {
			for (Iterator it = result.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Pairs are added after resultString, so a pair named resultString replaces desc.
				bundle.putString((String) entry.getKey(), (String) entry.getValue());
			}
		}
		callback.onResult(bundle);
	}

	/**
	 * Null or non-numeric input gives 0, so an absent kslifetime, expires or sqn reads as 0.
	 */
	private static long parseLong(Object value) {
		try {
			return Long.parseLong((String) value);
		} catch (Exception e) {
			return 0L;
		}
	}

	/** Puts the request's own parameters into params. */
	protected abstract void addParams();

	/** Handles the server's answer headers. */
	protected abstract void handleResult(Map headers);

	/** Stores the key of a 103000 answer; false when it could not be stored. */
	protected boolean persistKey(String passid, String nonce, long kslifetime, String btid, long expires,
			String mkey, String krand) {
		// Stores nothing. A subclass that uses parseResponse must override this, or every 103000
		// answer becomes an unknown error.
		return false;
	}

	/** Stores a key whose kind the answer names; by default through persistKey. */
	protected boolean persistKeyWithType(String passid, String nonce, long kslifetime, String btid, String mkey,
			long expires, String krand, String privateKey, String type) {
		return persistKey(passid, nonce, kslifetime, btid, expires, mkey, privateKey);
	}

	/** A non-CMCC answer: by default reported as it is. */
	protected void handleCert(String imsi) {
		onError(102205);
	}
}
