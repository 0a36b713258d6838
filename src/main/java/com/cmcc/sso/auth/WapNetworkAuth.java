/*
 * Forces the authentication request onto the cellular network. On Lollipop and later, authenticate
 * requests a cellular network with a 4-second timer; on earlier versions it runs HipriRouteTask on
 * a ContextThread. The helpers bind the network and call back into authenticateOnNetwork, which
 * runs the base flow. A certificate from handleCert switches to the WP access type, clears the
 * binding and repeats the base flow. handleResult unregisters the network callback after parsing.
 */
package com.cmcc.sso.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Timer;

/**
 * 强制走蜂窝移动网络进行认证
 *
 */
public final class WapNetworkAuth extends AuthBase {

	/**
	 * The connectivity service, set in the constructor and used both here and by HipriRouteTask.
	 */
	ConnectivityManager cm;
	/**
	 * Set only on Lollipop and later, by requestCellularNetwork, and unregistered in handleResult.
	 */
	ConnectivityManager.NetworkCallback networkCallback;

	public WapNetworkAuth(Context context, String isSipApp, String appId,
			int simId, String traceId) {
		super(context, "WP", appId, traceId);
		this.isSipApp = isSipApp;
		cnonce = Base64Utils.md5Hex(Long.toString(new SecureRandom().nextLong()));
		setSimId(simId);
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		initWapType(true, null);		
	}

	@SuppressLint("NewApi")
	private void requestCellularNetwork(final Bundle bundle,
			final ResultCallback callback) {
		Logger.debug("force net above lillipop version");

		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// 仅加入 Cellular 网络传输要求
		builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		NetworkRequest request = builder.build();
		// The same timer is passed to NetworkAvailabilityCallback and runs LostNetworkTask after
		// 4000 ms.
		Timer timer = new Timer();
		networkCallback = new NetworkAvailabilityCallback(this, timer, callback, bundle);

		// 设置超时时间4000毫秒
		try {
			timer.schedule(new LostNetworkTask(this), 4000);
		} catch (Exception e) {
			Logger.warn("timer schedule failed...");
		}
		// The timeout is scheduled before requestNetwork, so it starts counting before the request
		// is made.
		cm.requestNetwork(request, networkCallback);
	}

	// 调用父类的网络绑定
	void bindNetworkFromCallback(Network network) {
		super.bindNetwork(network);
	}

	// 在已切换的网络上执行父类的认证流程
	void authenticateOnNetwork(ResultCallback callback) {
		// Calls the base authenticate, not this class's override, so no further network switch
		// starts. HipriRouteTask uses it once the route is in place.
		super.authenticate(callback);
	}

	/**
	 * 对移动联通的联网方式进行区分
	 * @param useNet 为true时使用NET接入方式，否则使用WP接入方式并附带证书
	 * @param cert 证书信息
	 */
	private void initWapType(boolean useNet, String cert) {
		int wapType = GbaProxyManager.getSimCardType(context, getSimId());
		Logger.info("initNonWap ： wapType " + wapType + " ,wapSimId " + getSimId());

		if (!useNet) {
			if (wapType == 2)
				accessType = "CU_WP";
			else if (wapType == 3) {
				accessType = "CT_WP";
			}
			params.put("cert", cert);
		} else {
			if (wapType == 2)
				accessType = "CU_NET";
			else if (wapType == 3) {
				accessType = "CT_NET";
			}
		}
	}

	
	public static int resolveIpv4(String host) {
		int addr = -1;
		try {
			InetAddress inetAddress = InetAddress.getByName(host);
			byte[] addrBytes = inetAddress.getAddress();
			addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
					| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		} catch (UnknownHostException e) {
			// 无法解析时返回-1
		}
		return addr;
	}

	@Override
	protected void addParams() {
		params.put("kek", RSAUtil.getInstance(context).encrypt(cnonce));
		params.put("isSipApp", isSipApp);
	}


	@Override
	public void authenticate(final ResultCallback callback) {
		try {
			Bundle bundle = new Bundle();
			// 102205 is the failure result handed to both network helpers. It is also returned if
			// starting either path throws.
			bundle.putInt("resultCode", 102205);
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				requestCellularNetwork(bundle, callback);
			} else {
				Logger.debug("force net below lillipop version");
				// 切换到HIPRI网络
				new ContextThread(context, new HipriRouteTask(
						this, callback, bundle)).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putInt("resultCode", 102205);
			callback.onResult(bundle);
		}
	}
	
	@Override
	protected void handleCert(String imsi) {
		initWapType(false, imsi);
		// Clears the network binding and calls the base authenticate directly, so the retry with
		// the certificate does not request a network again.
		bindNetwork(null); // 清除网络绑定
		super.authenticate(callback);
	}
	
	@Override
	protected void handleResult(Map map) {
		parseResponse(map);
		try {
			// networkCallback exists only on Lollipop and later, hence the version check. Errors
			// from unregistering are only printed.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				cm.unregisterNetworkCallback(networkCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean persistKey(String passid, String nonce,
			long kslifetime, String btid, long expires, String mkey,
			String krand) {
		boolean isDone = false;
		// An empty nonce stores nothing and returns false.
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
