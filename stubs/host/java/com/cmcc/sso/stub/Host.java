package com.cmcc.sso.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmcc.proxy.GbaProxyService;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.sdk.auth.TokenListener;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.service.SsoService;
import com.cmcc.sso.service.core.BusinessThread;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.utils.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * Stand-in of the host that runs the SDK, for the tests and the example: on Robolectric it plays
 * Android's part (the phone's SIMs and network, the app's signature, binding SsoService, carrying
 * data SMS to the sign-in server) and starts the sign-in server stand-in on 127.0.0.1.
 */
public final class Host {

	public static final String APP_ID = "300011860000";
	public static final String APP_KEY = "8E1A4C4D5A2B";
	public static final String SMS_ADDRESS = "1065840409";

	public final Application app = RuntimeEnvironment.getApplication();
	public final SignInServer server = SignInServer.start("stubs/server/keys.properties", "stubs/server/server.p12");
	private String[] imsis = new String[0];
	private String[] msisdns = new String[0];

	/** A phone whose app is registered with the server, with SsoService bound. */
	public Host(String isSipApp) {
		// A new app process: no GBA service yet, and the SDK's config file is looked up again.
		GbaProxyService.instance = null;
		try {
			java.lang.reflect.Field path = ConfigStore.class.getDeclaredField("configFilePath");
			path.setAccessible(true);
			path.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d0101")};
		String appSign = Base64Utils.md5Hex(LogUtils.bytesToHex(info.signatures[0].toByteArray()));
		server.registerApp(APP_ID, APP_ID.substring(0, 6), isSipApp, app.getPackageName(), appSign);
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SsoService.class),
				Robolectric.setupService(SsoService.class).onBind(null));
	}

	/** Puts SIMs in the phone, slot by slot, each of a subscriber with that msisdn (password "Passw0rd"); the first carries data. */
	public void insertSims(String[][] sims) {
		imsis = new String[sims.length];
		msisdns = new String[sims.length];
		SubscriptionInfo[] infos = new SubscriptionInfo[sims.length];
		TelephonyShadow.imsiBySubscription.clear();
		for (int i = 0; i < sims.length; i++) {
			imsis[i] = sims[i][0];
			msisdns[i] = sims[i][1];
			server.addUser(msisdns[i], null, "Passw0rd");
			server.addSim(imsis[i], msisdns[i], "res-" + imsis[i]);
			TelephonyShadow.imsiBySubscription.put(i + 1, imsis[i]);
			infos[i] = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i)
					.buildSubscriptionInfo();
		}
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
		TelephonyShadow telephony = org.robolectric.shadow.api.Shadow.extract(
				app.getSystemService(TelephonyManager.class));
		for (int i = 0; i < sims.length; i++) {
			telephony.setTelephonyManagerForSubscriptionId(i + 1, app.getSystemService(TelephonyManager.class));
		}
		telephony.setSubscriberId(sims.length > 0 ? imsis[0] : null);
		telephony.setSimState(sims.length > 0 ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
		telephony.setNetworkOperator(sims.length > 0 ? imsis[0].substring(0, 5) : "");
		telephony.setIccAuthentication(sims.length > 0 ? "res-" + imsis[0] : null);
	}

	/**
	 * The active network: mobile data ("mobile"), wifi with mobile data on ("wifi"), wifi with
	 * mobile data off ("wifi-only"), or none.
	 */
	public void network(String kind) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo info = null;
		if ("mobile".equals(kind)) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
					true, NetworkInfo.State.CONNECTED);
			shadowOf(info).setExtraInfo("cmnet");
		} else if (kind != null && kind.startsWith("wifi")) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
		((TelephonyShadow) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(TelephonyManager.class)))
				.setDataEnabled(info != null && !"wifi-only".equals(kind));
	}

	/** Grants the cellular network that the SDK asked for next to wifi. */
	public void grantCellularNetwork() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(cm).getNetworkCallbacks().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(100));
	}

	/** Binds, in place of SsoService, a service that takes requests and never answers. */
	public void bindSilentService() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SsoService.class),
				new ISsoService.Stub() {
					@Override
					public void callback(android.os.Bundle bundle, IPCCallback cb) {
					}
				});
	}

	/** Starts the phone's GBA service. */
	public void startGba() {
		Robolectric.setupService(GbaProxyService.class);
	}

	/** A helper as an app makes it, pointed at the server. */
	public AuthnHelperCore newHelper() {
		AuthnHelperCore helper = new AuthnHelperCore();
		helper.init(app);
		helper.setConnectUrl(server.url(), SMS_ADDRESS);
		return helper;
	}

	/**
	 * Carries the data SMS that the SDK sent from the given slot (0 the default SMS manager) to the
	 * server, then reports it sent.
	 */
	public void carryDataSms(int slot) throws Exception {
		SmsManager sms = slot == 0 ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(slot);
		ShadowSmsManager shadow = shadowOf(sms);
		long end = System.currentTimeMillis() + 10000;
		while (shadow.getLastSentDataMessageParams() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		ShadowSmsManager.DataMessageParams params = shadow.getLastSentDataMessageParams();
		shadow.clearLastSentDataMessageParams();
		server.receiveDataSms(msisdns[Math.max(slot, 1) - 1], params.getData());
		params.getSentIntent().send(app, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ends the app's process: waits (at most 10 s) until the threads of the services started in it
	 * have finished their requests and master phone notices, so that they touch no later test's
	 * files, then stops the server.
	 */
	public void stop() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			while (busy(thread) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		server.stop();
	}

	private static boolean busy(Thread thread) {
		String stack = java.util.Arrays.toString(thread.getStackTrace());
		return thread instanceof BusinessThread ? !stack.contains("LinkedBlockingQueue.take")
				: stack.contains("MasterPhoneTask");
	}

	/** A listener that keeps the results it gets. */
	public static final class Results implements TokenListener {

		private final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

		@Override
		public void onGetTokenComplete(JSONObject result) {
			queue.add(result);
		}

		/** The next result, while the main looper runs; null after the given seconds. */
		public JSONObject next(int seconds) throws InterruptedException {
			long end = System.currentTimeMillis() + seconds * 1000L;
			JSONObject result = null;
			while (result == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				result = queue.poll(20, TimeUnit.MILLISECONDS);
			}
			return result;
		}
	}
}
