/*
 * Brings up the legacy high-priority mobile interface on Android versions before Lollipop, routes
 * the authentication server's host through it, and then runs the owning WapNetworkAuth's network
 * authentication. It polls the HIPRI state once a second for up to ten tries. On timeout,
 * interruption or a refused route, it releases the feature and gives the prepared failure bundle
 * to the callback.
 */
package com.cmcc.sso.auth;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;

import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.utils.Logger;

final class HipriRouteTask implements Runnable {
	
	private ResultCallback callback;
	private WapNetworkAuth wapAuth;
	private Bundle bundle;

	HipriRouteTask(WapNetworkAuth wapAuth, ResultCallback callback, Bundle bundle) {
		this.wapAuth = wapAuth;
		this.callback = callback;
		this.bundle = bundle;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		wapAuth.cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
				"enableHIPRI");
		// counts also tells the finally block whether the loop gave up. It reaches 10 only after
		// ten unconnected checks. An interrupt leaves it below 10, so the result is reported once,
		// from the catch.
		int counts = 0;
		try {
			while (counts < 10) {
				// 检测网络接口是否已开启
				NetworkInfo info = wapAuth.cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
				State state = info.getState();

				if (state.compareTo(State.CONNECTED) == 0) {
					break;
				}
				Thread.sleep(1000);
				counts++;
			}

		} catch (InterruptedException e) {
			Logger.warn("check hipri failed");
			wapAuth.cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
					"enableHIPRI");
			callback.onResult(bundle);
			return;
		} finally {
			// 循环10次未开启成功后,停止
			if (counts >= 10) {
				wapAuth.cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
						"enableHIPRI");
				callback.onResult(bundle);
				return;
			}
		}
		// Reduces the configured server URL to a bare host. Only the text after "://" is kept,
		// then everything from the first ':', '/' or '?' is cut, so scheme, port, path and query
		// all drop out.
		String host = ConfigReader.getServerUrl(wapAuth.context);
		int index = host.indexOf("://");
		if (index > 0) {
			host = host.substring(index + 3);
		}
		index = host.indexOf(':');
		if (index >= 0) {
			host = host.substring(0, index);
		}
		index = host.indexOf('/');
		if (index >= 0) {
			host = host.substring(0, index);
		}
		index = host.indexOf('?');
		if (index >= 0) {
			host = host.substring(0, index);
		}
		// requestRouteToHost takes the IPv4 address packed into an int. An unresolvable host gives
		// -1.
		int addr = WapNetworkAuth.resolveIpv4(host);
		boolean success = wapAuth.cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addr);
		Logger.debug("change network state result: " + success);
		if (success) {
			// Continues through authenticateOnNetwork, which calls the base authenticate directly
			// rather than WapNetworkAuth's override, which would start another network switch.
			wapAuth.authenticateOnNetwork(callback);
		} else {
			Logger.warn("change net work failed");
			wapAuth.cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
					"enableHIPRI");
			callback.onResult(bundle);
		}
	}

}
