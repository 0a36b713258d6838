/*
 * Checks the rules the sign-in jobs rely on by calling the key store, auth cache, config store and
 * SsoService directly. An AuthnHelperCore on a one-SIM phone on a mobile network, built by setUp,
 * runs alongside every test. Some tests bind SsoService through Robolectric and talk to it over
 * ISsoService, with a callback that queues each answer bundle. Background work is awaited with 20
 * ms polling loops, and the stub server's records of master phones, keys and uploaded logs confirm
 * the effects.
 */
package com.cmcc.sso.service;

import static com.cmcc.sso.stub.Host.APP_ID;
import static com.cmcc.sso.stub.Host.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.auth.WapAuth;
import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.stub.Host;
import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: the key store, the key update, the user check, the old-client
 * path, the authn result cache, and the log and crash uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

	private static final String IMSI = "460001234567890";
	private static final String MSISDN = "13800138000";

	private Host host;
	private AuthnHelperCore helper;
	private final Host.Results results = new Host.Results();

	@Before
	public void setUp() {
		host = new Host("1");
		host.insertSims(new String[][] {{IMSI, MSISDN}});
		host.network("mobile");
		helper = host.newHelper();
	}

	@After
	public void tearDown() throws InterruptedException {
		helper.close();
		host.stop();
	}

	/**
	 * Signs in with an optional username and no login type, and returns the first answer.
	 */
	private JSONObject signIn(String username) throws Exception {
		helper.getAccessToken(APP_ID, APP_KEY, username, null, results);
		return results.next(20);
	}

	/**
	 * A stored entry for passid P9 gives back token BT9 and a 32-character key. getToken builds
	 * btid.sqn.mac, where mac is the lowercase hex HMAC-SHA256, keyed with the key's ASCII bytes,
	 * of ":" + appid + ":" + sqn + ":" + traceid. For 300011, 1001 and "trace" that message is
	 * ":300011:1001:trace". Another sqn changes the token, and an unknown passid gives null.
	 */
	@Test
	public void keyStoreRoundTrip() throws Exception {
		assertTrue(KeyHandlerNative.persistKeyEntryV2(host.app, "P9", "n1", "c1", 86400L, "BT9", 0L, "mk", "mac1"));
		assertEquals("BT9", KeyHandlerNative.getDecodedToken(host.app, "P9"));
		String key = KeyHandlerNative.getKeyString(host.app, "P9");
		assertEquals(32, key.length());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
		String expected = "BT9.1001." + LogUtils.bytesToHex(mac.doFinal(":300011:1001:trace".getBytes())).toLowerCase();
		assertEquals(expected, KeyHandlerNative.getToken(host.app, "P9", "300011", 1001L, "trace"));
		assertNotEquals(expected, KeyHandlerNative.getToken(host.app, "P9", "300011", 1002L, "trace"));
		assertNull(KeyHandlerNative.getToken(host.app, "nobody", "300011", 1001L, "trace"));
	}

	@Test
	public void keyIsUpdatedWhenLastUpdateWasNotToday() throws Exception {
		JSONObject first = signIn(null);
		// The sign-in's master phone notice, which takes a token of the key, is sent before the
		// key's last update is moved back.
		for (int i = 0; i < 250 && host.server.masterPhones().isEmpty(); i++) {
			Thread.sleep(20);
		}
		String oldBtid = first.getString("token").split("\\.")[0];
		// Two days, 2 × 86,400,000 ms, back; the next sign-in must issue a new btid, and the
		// server must drop the old one.
		AuthCache.setLastUpdateKsTime(host.app, first.getString("passid"), System.currentTimeMillis() - 2 * 86400000L);
		JSONObject second = signIn(null);
		assertEquals(102000, second.getInt("resultCode"));
		assertNotEquals(oldBtid, second.getString("token").split("\\.")[0]);
		assertFalse(host.server.hasKey(oldBtid));
	}

	/**
	 * After an unnamed sign-in, a sign-in that names another number is refused with 102210.
	 */
	@Test
	public void anotherNamedUserIsRefused() throws Exception {
		signIn(null);
		assertEquals(102210, signIn("13900139000").getInt("resultCode"));
	}

	/**
	 * Change-account request, command 8, for the default number; a null sdkVersion stands for a
	 * client that sends none.
	 */
	private static Bundle changeAccount(String sdkVersion) {
		Bundle request = new Bundle();
		request.putInt("commandid", 8);
		request.putString("username", MSISDN);
		request.putString("sdkVersion", sdkVersion);
		return request;
	}

	/**
	 * Answers from SsoService; each poll gives null after 20 seconds, and the test then fails on
	 * the null bundle.
	 */
	private final LinkedBlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
	private final IPCCallback.Stub callback = new IPCCallback.Stub() {
		@Override
		public void callback(Bundle bundle) {
			answers.add(bundle);
		}
	};

	/**
	 * With no sdkVersion the change-account answer still lists the number; with "5.1.0" the answer
	 * has no userlist at all.
	 */
	@Test
	public void oldClientWithoutSdkVersionKeepsUserOnChangeAccount() throws Exception {
		signIn(null);
		ISsoService service = ISsoService.Stub.asInterface(Robolectric.setupService(SsoService.class).onBind(null));
		service.callback(changeAccount(null), callback);
		assertTrue(answers.poll(20, TimeUnit.SECONDS).getString("userlist").contains(MSISDN));
		service.callback(changeAccount("5.1.0"), callback);
		assertFalse(answers.poll(20, TimeUnit.SECONDS).containsKey("userlist"));
	}

	/**
	 * Command 2 with next command 3 and no login type gets 102299, and the following command 36
	 * still gets simCount 1, so the failed request does not hold up the next.
	 */
	@Test
	public void requestWhoseHandlerFailsIsAnsweredAndTheNextServed() throws Exception {
		helper.getSimInfo(APP_ID, APP_KEY, results);
		results.next(20);
		ISsoService service = ISsoService.Stub.asInterface(Robolectric.setupService(SsoService.class).onBind(null));
		Bundle noLoginType = new Bundle();
		noLoginType.putInt("commandid", 2);
		noLoginType.putInt("nextcommandid", 3);
		noLoginType.putString("appid", APP_ID);
		noLoginType.putString("appkey", APP_KEY);
		noLoginType.putString("packagename", host.app.getPackageName());
		noLoginType.putString("sdkVersion", "5.1.0");
		service.callback(noLoginType, callback);
		assertEquals(102299, answers.poll(20, TimeUnit.SECONDS).getInt("resultCode"));
		Bundle simInfo = new Bundle();
		simInfo.putInt("commandid", 36);
		simInfo.putString("sdkVersion", "5.1.0");
		service.callback(simInfo, callback);
		assertEquals(1, answers.poll(20, TimeUnit.SECONDS).getInt("simCount"));
	}

	/**
	 * A WapAuth result whose callback does nothing is saved as the authn cache, and the user is
	 * not cached yet. A service start replays it: the user appears, the server holds the stored
	 * token's key, and the helper's listener gets nothing. A hand-written entry with an empty JSON
	 * part is cleared at the next start.
	 */
	@Test
	public void savedAnswerIsReplayedAtNextStart() throws Exception {
		helper.getSimInfo(APP_ID, APP_KEY, results);
		results.next(20);
		new WapAuth(host.app, "1", APP_ID, 0, null).authenticate(new ResultCallback() {
			@Override
			public void onResult(Bundle bundle) {
				// the process ends before the answer is used
			}
		});
		// Up to 200 × 20 ms, about 4 seconds, for the cache to be saved.
		for (int i = 0; i < 200 && LogUtils.loadAuthnCache(host.app) == null; i++) {
			Thread.sleep(20);
		}
		assertNull(AuthCache.findUserByUsername(host.app, MSISDN));
		Robolectric.setupService(SsoService.class);
		for (int i = 0; i < 200 && LogUtils.loadAuthnCache(host.app) != null; i++) {
			Thread.sleep(20);
		}
		assertTrue(AuthCache.findUserByUsername(host.app, MSISDN) != null);
		assertTrue(host.server.hasKey(KeyHandlerNative.getDecodedToken(host.app, MSISDN)));
		assertNull(results.next(1));

		ConfigStore.putString(host.app, "KS_AUTHN_RESULT_CACHE", "{}&&&&&&&&&&300011");
		Robolectric.setupService(SsoService.class);
		for (int i = 0; i < 200 && LogUtils.loadAuthnCache(host.app) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(LogUtils.loadAuthnCache(host.app));
	}

	/**
	 * True once the server's uploaded logs contain the text, polling up to 200 times 20 ms (about
	 * 4 seconds); false otherwise.
	 */
	private boolean uploaded(String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (host.server.uploadedLogs().toString().contains(text)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * A sign-in's log line and the message of an exception thrown in a ContextThread both reach
	 * the server's uploads.
	 */
	@Test
	public void signInLogAndCrashReachTheServer() throws Exception {
		signIn(null);
		assertTrue(uploaded("getAccessToken"));
		ContextThread crashing = new ContextThread(host.app, () -> {
			throw new IllegalStateException("crash for upload");
		});
		crashing.start();
		assertTrue(uploaded("crash for upload"));
	}

	@Test
	public void failedUploadPutsLogsBack() throws Exception {
		host.network("wifi");
		helper.getSimInfo(APP_ID, APP_KEY, results);
		results.next(20);
		// Only waited for, not asserted, so the first upload is done before the host stops.
		uploaded("getSimInfo");
		// With the host stopped the next upload fails, and its log text must turn up under
		// "logforuploadcontent".
		host.stop();
		helper.getSimInfo(APP_ID, APP_KEY, results);
		results.next(20);
		String cached = null;
		for (int i = 0; i < 100 && (cached == null || !cached.contains("getSimInfo")); i++) {
			Thread.sleep(20);
			cached = com.cmcc.proxy.GbaProxyManager.getPrefString(host.app, "logforuploadcontent");
		}
		assertTrue(cached.contains("getSimInfo"));
	}
}
