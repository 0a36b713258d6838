/*
 * Drives each public AuthnHelperCore call against a stub host phone and sign-in server, and checks
 * the JSON that the listener gets. Every test first builds its phone with phone(), which sets the
 * SIMs and the network and keeps host and helper for tearDown. It then makes calls and reads the
 * answers from the shared results queue in call order. Several tests steer a call midway by
 * carrying a data SMS, granting a cellular network or binding a service that never answers. Work
 * that goes on after the listener is called is awaited with short polling loops.
 */
package com.cmcc.sso.sdk.auth;

import static com.cmcc.sso.stub.Host.APP_ID;
import static com.cmcc.sso.stub.Host.APP_KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.chinaMobile.smsmm.MobileAgent;
import com.cmcc.sso.config.SdkConstants;
import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.stub.Host;
import com.cmcc.sso.stub.SignInServer;
import com.cmcc.sso.utils.FileUtils;

import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.RemoteException;

import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in jobs, from AuthnHelperCore's public calls to the listener's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * The default SIM: the IMSI and number used when phone() gets no SIM list, and the number that
	 * is signed in, looked up and sent SMS codes in most tests.
	 */
	private static final String IMSI = "460001234567890";
	private static final String MSISDN = "13800138000";

	/**
	 * Set only by phone(), so every test has to call phone() first, or tearDown throws on the null
	 * helper.
	 */
	private Host host;
	/**
	 * Shared sink for listener answers; the tests read one answer for each call they make, in the
	 * order the calls were made.
	 */
	private final Host.Results results = new Host.Results();

	private AuthnHelperCore helper;

	/**
	 * Builds one test's phone. isSipApp is "1" in most tests and "2" for app passwords. SIMs are
	 * IMSI/number pairs, with the default pair when none are given. The network is a name such as
	 * "mobile", "wifi", "wifi-only" or "none". The helper is made last, after SIMs and network are
	 * set.
	 */
	private AuthnHelperCore phone(String isSipApp, String network, String[]... sims) {
		host = new Host(isSipApp);
		host.insertSims(sims.length == 0 ? new String[][] {{IMSI, MSISDN}} : sims);
		host.network(network);
		helper = host.newHelper();
		return helper;
	}

	/**
	 * Runs even after a failed assertion, so the stub phone and server do not outlive the test.
	 */
	@After
	public void tearDown() throws InterruptedException {
		helper.close();
		host.stop();
	}

	/**
	 * Reads the sequence number, the middle part of the dot-separated token: for "BT9.1001.<mac>"
	 * it gives 1001. It throws if there is no second part or it is not a number.
	 */
	private static long sqn(JSONObject result) throws Exception {
		return Long.parseLong(result.getString("token").split("\\.")[1]);
	}

	/**
	 * Signs in on the only SIM (simId 0), then signs in again: the passid stays, while the token
	 * changes and its sequence number grows. An empty appid is refused with 102203, read with the
	 * shorter wait of 5.
	 */
	@Test
	public void accessTokenOverWapThenFromKeyStore() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		JSONObject first = results.next(20);
		assertEquals(102000, first.getInt("resultCode"));
		assertEquals(0, first.getInt("simId"));
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		JSONObject second = results.next(20);
		assertEquals(first.getString("passid"), second.getString("passid"));
		assertNotEquals(first.getString("token"), second.getString("token"));
		assertTrue(sqn(second) > sqn(first));
		helper.getAccessToken("", APP_KEY, null, null, results);
		assertEquals(102203, results.next(5).getInt("resultCode"));
	}

	@Test
	public void masterPhoneNoticeAndMobileAgentAfterSignIn() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		// The agent start list and the enable flag are static, so the list is cleared first and
		// the flag is reset in finally for the other tests.
		MobileAgent.starts.clear();
		SdkConstants.mobileAgentEnabled = true;
		try {
			helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
			String passid = results.next(20).getString("passid");
			// Polls up to 250 times 20 ms, about 5 seconds, until the server has a master phone
			// notice and the agent has started; the asserts below fail if either is still missing.
			for (int i = 0; i < 250 && (host.server.masterPhones().isEmpty() || MobileAgent.starts.isEmpty()); i++) {
				Thread.sleep(20);
			}
			// Exactly one notice, for the passid just issued, and the agent started with the appid
			// and "MobileMarket".
			assertEquals(List.of(passid), host.server.masterPhones());
			assertArrayEquals(new String[] {APP_ID, "MobileMarket"}, MobileAgent.starts.get(0));
		} finally {
			SdkConstants.mobileAgentEnabled = false;
		}
	}

	/**
	 * A second server, built from the same keys file but other.p12, ends the sign-in with 102102
	 * and no token. Pointing the helper back at the host's own server over HTTPS then gives
	 * 102000.
	 */
	@Test
	public void accessTokenOverHttps() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		SignInServer other = SignInServer.start("stubs/server/keys.properties", "stubs/server/other.p12");
		try {
			helper.setConnectUrl(other.httpsUrl(), Host.SMS_ADDRESS);
			helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
			JSONObject refused = results.next(20);
			assertEquals(102102, refused.getInt("resultCode"));
			assertFalse(refused.has("token"));
		} finally {
			// Stopped in finally so the extra server shuts down even when an assertion fails.
			other.stop();
		}
		helper.setConnectUrl(host.server.httpsUrl(), Host.SMS_ADDRESS);
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
	}

	/**
	 * With Wi-Fi only, the host carries a data SMS for SIM 0 before the 102000 is read.
	 */
	@Test
	public void accessTokenOverDataSms() throws Exception {
		AuthnHelperCore helper = phone("1", "wifi-only");
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		host.carryDataSms(0);
		assertEquals(102000, results.next(20).getInt("resultCode"));
	}

	/**
	 * The cellular network is granted only after the call is made, and the sign-in still ends with
	 * 102000.
	 */
	@Test
	public void accessTokenOverCellularNextToWifi() throws Exception {
		AuthnHelperCore helper = phone("1", "wifi");
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		host.grantCellularNetwork();
		assertEquals(102000, results.next(20).getInt("resultCode"));
	}

	/**
	 * GBA sign-in after host.startGba() succeeds. Once the server's record for the SIM holds
	 * another answer and the SSO data is cleaned, the next GBA sign-in gives 102201.
	 */
	@Test
	public void accessTokenOverGba() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		host.startGba();
		helper.getAccessToken(APP_ID, APP_KEY, null, "gba", results);
		JSONObject result = results.next(20);
		assertEquals(102000, result.getInt("resultCode"));
		host.server.addSim(IMSI, MSISDN, "another answer");
		helper.cleanSSO(results);
		// The cleanSSO answer is read and dropped to keep the results in step with the calls.
		results.next(20);
		helper.getAccessToken(APP_ID, APP_KEY, null, "gba", results);
		assertEquals(102201, results.next(20).getInt("resultCode"));
	}

	/**
	 * The server now pairs the IMSI with another number; the 102000 is read only after a data SMS
	 * is carried for SIM 0.
	 */
	@Test
	public void wapRefusedFallsBackToDataSms() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		host.server.addSim(IMSI, "13900000000", "x");
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		host.carryDataSms(0);
		assertEquals(102000, results.next(20).getInt("resultCode"));
	}

	/**
	 * No network gives 102101; after switching to mobile, a GBA sign-in without host.startGba()
	 * gives 102205.
	 */
	@Test
	public void noChannel() throws Exception {
		AuthnHelperCore helper = phone("1", "none");
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		assertEquals(102101, results.next(20).getInt("resultCode"));
		host.network("mobile");
		helper.getAccessToken(APP_ID, APP_KEY, null, "gba", results);
		assertEquals(102205, results.next(20).getInt("resultCode"));
	}

	/**
	 * The login type "mannal" is passed as it stands, and the sign-in ends with 102201.
	 */
	@Test
	public void manualOnlyFailsAutoLogin() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getAccessToken(APP_ID, APP_KEY, null, "mannal", results);
		assertEquals(102201, results.next(20).getInt("resultCode"));
	}

	/**
	 * The first call returns the SIM's number as username and "CMCC" as operator. The second call
	 * returns the same password and openid. The uncached call succeeds, an appkey of three spaces
	 * gives 102203, and getAppPasswordByCondition with type 1 gives 102207.
	 */
	@Test
	public void appPasswordOfSipApp() throws Exception {
		AuthnHelperCore helper = phone("2", "mobile");
		helper.getAppPassword(APP_ID, APP_KEY, null, null, results);
		JSONObject first = results.next(20);
		// The whole JSON is the failure message, so a wrong code shows what came back.
		assertEquals(first.toString(), 102000, first.getInt("resultCode"));
		assertEquals(MSISDN, first.getString("username"));
		assertEquals("CMCC", first.getString("operator"));
		helper.getAppPassword(APP_ID, APP_KEY, null, null, results);
		JSONObject cached = results.next(20);
		assertEquals(first.getString("password"), cached.getString("password"));
		assertEquals(first.getString("openid"), cached.getString("openid"));
		helper.getAppPasswordWithoutCache(APP_ID, APP_KEY, null, null, results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getAppPassword(APP_ID, "   ", null, null, results);
		assertEquals(102203, results.next(5).getInt("resultCode"));
		helper.getAppPasswordByCondition(APP_ID, APP_KEY, 1, MSISDN, null, results);
		assertEquals(102207, results.next(20).getInt("resultCode"));
	}

	/**
	 * With logging on, an app-password sign-in writes to the SDK log file and to the device log
	 * named by DEVICE_LOG, which must be set. Together they must hold the start line but neither
	 * the issued password nor any "nonce=" text.
	 */
	@Test
	public void logHoldsNoPasswordOrKeyOfASignIn() throws Exception {
		AuthnHelperCore helper = phone("2", "mobile");
		helper.enableLog(true);
		helper.getAppPassword(APP_ID, APP_KEY, null, null, results);
		String password = results.next(20).getString("password");
		// Waits let the collector thread finish before logging is turned off and before the files
		// are read.
		awaitLogCollector();
		helper.disableLog();
		awaitLogCollector();
		String logged = Files.readString(new File(SdkInfo.getLogFilePath(host.app)).toPath())
				+ Files.readString(Path.of(System.getenv("DEVICE_LOG")));
		assertTrue(logged.contains("getAppPassword start."));
		assertFalse(logged.contains(password));
		assertFalse(logged.contains("nonce="));
	}

	/**
	 * Type 2 with a wrong password gives 103105 and the ResString error text, and with "Passw0rd"
	 * it succeeds. Type 1 succeeds with a null secret. Type 3 takes the SMS code the server issued
	 * for the number. getAppPasswordByCondition with type 4 gives 102203.
	 */
	@Test
	public void accessTokenByCondition() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, MSISDN, "wrong", results);
		JSONObject wrong = results.next(20);
		assertEquals(103105, wrong.getInt("resultCode"));
		assertEquals(com.cmcc.sso.values.ResString.str_result_string_error_password, wrong.getString("resultString"));
		helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, MSISDN, "Passw0rd", results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getAccessTokenByCondition(APP_ID, APP_KEY, 1, MSISDN, null, results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getAccessTokenByCondition(APP_ID, APP_KEY, 3, MSISDN, host.server.issuedSmsCode(MSISDN), results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getAppPasswordByCondition(APP_ID, APP_KEY, 4, MSISDN, "Passw0rd", results);
		assertEquals(102203, results.next(5).getInt("resultCode"));
	}

	/**
	 * Two SIMs: a token for SIM 1 reports simId 1. An app password for SIM 2, read after a data
	 * SMS is carried for SIM 2, reports simId 2 and has another passid.
	 */
	@Test
	public void accessTokenBySimId() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile", new String[] {IMSI, MSISDN},
				new String[] {"460021234567891", "13800138001"});
		helper.getAccessTokenBySimId(APP_ID, APP_KEY, 1, results);
		JSONObject first = results.next(20);
		assertEquals(first.toString(), 1, first.getInt("simId"));
		helper.getAppPasswordBySimId(APP_ID, APP_KEY, 2, results);
		host.carryDataSms(2);
		JSONObject second = results.next(20);
		assertEquals(second.toString(), 2, second.getInt("simId"));
		assertNotEquals(first.getString("passid"), second.getString("passid"));
	}

	/**
	 * On a one-SIM phone, simId 0 succeeds and simId 2 gives 102203.
	 */
	@Test
	public void secondSimOnSingleSimPhoneIsRefused() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getAccessTokenBySimId(APP_ID, APP_KEY, 0, results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getAccessTokenBySimId(APP_ID, APP_KEY, 2, results);
		assertEquals(102203, results.next(20).getInt("resultCode"));
	}

	/**
	 * changeAccount before any sign-in gives 102202. After a sign-in the account list holds the
	 * number, and changeAccount succeeds with a userlist that no longer names it. optString gives
	 * an empty string when userlist is absent, so that case passes too.
	 */
	@Test
	public void accountListAndChangeAccount() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.changeAccount(MSISDN, results);
		assertEquals(102202, results.next(5).getInt("resultCode"));
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		results.next(20);
		helper.getAccountList(APP_ID, APP_KEY, results);
		assertTrue(results.next(20).getString("userlist").contains(MSISDN));
		helper.changeAccount(MSISDN, results);
		JSONObject changed = results.next(20);
		assertEquals(102000, changed.getInt("resultCode"));
		assertFalse(changed.optString("userlist").contains(MSISDN));
	}

	/**
	 * cleanSSO with nothing stored gives 102202. After a sign-in it succeeds, and both the stored
	 * token and the cached user for the number are gone.
	 */
	@Test
	public void cleanSsoRemovesKeysAndUser() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.cleanSSO(results);
		assertEquals(102202, results.next(5).getInt("resultCode"));
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		results.next(20);
		helper.cleanSSO(results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		assertEquals(null, com.cmcc.sso.auth.KeyHandlerNative.getDecodedToken(host.app, MSISDN));
		assertEquals(null, com.cmcc.sso.auth.AuthCache.findUserByUsername(host.app, MSISDN));
	}

	@Test
	public void smsCodeAndCheck() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		// Picks a code that differs from the issued one: "111111" when the server issued "000000",
		// else "000000". The wrong code gives 103108.
		helper.checkSmsCode(APP_ID, APP_KEY, MSISDN, "000000".equals(host.server.issuedSmsCode(MSISDN)) ? "111111" : "000000", "1", results);
		assertEquals(103108, results.next(20).getInt("resultCode"));
		helper.checkSmsCode(APP_ID, APP_KEY, MSISDN, host.server.issuedSmsCode(MSISDN), "1", results);
		JSONObject checked = results.next(20);
		assertEquals(102000, checked.getInt("resultCode"));
		assertTrue(checked.getString("validcode").length() > 0);
	}

	/**
	 * Account cycle for a number that no SIM holds. An SMS code of type "1" is checked, and its
	 * validcode registers the number with "First1". A type "2" code resets the password to
	 * "Second2", and changePassword moves it to "Third3", which then signs in by type 2.
	 * registerForRandom for "not a user" gives 103106.
	 */
	@Test
	public void registerResetAndChangePassword() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		String user = "13700137000";
		helper.getSmsCode(APP_ID, APP_KEY, user, "1", results);
		results.next(20);
		helper.checkSmsCode(APP_ID, APP_KEY, user, host.server.issuedSmsCode(user), "1", results);
		helper.registerUser(APP_ID, APP_KEY, user, "First1", results.next(20).getString("validcode"), results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getSmsCode(APP_ID, APP_KEY, user, "2", results);
		results.next(20);
		helper.resetPwdForRandom(APP_ID, APP_KEY, user, "Second2", host.server.issuedSmsCode(user), results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.changePassword(APP_ID, APP_KEY, user, "Second2", "Third3", results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.getAccessTokenByCondition(APP_ID, APP_KEY, 2, user, "Third3", results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.registerForRandom(APP_ID, APP_KEY, "not a user", "x", "123456", results);
		assertEquals(103106, results.next(20).getInt("resultCode"));
	}

	/**
	 * Two SIMs give simCount 2, operators "CMCC" and "CUCC" in SIM order, and defaultDataSimId 1;
	 * removing all SIMs makes simCount 0 on the same helper.
	 */
	@Test
	public void simInfo() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile", new String[] {IMSI, MSISDN},
				new String[] {"460011234567891", "13000130000"});
		helper.getSimInfo(APP_ID, APP_KEY, results);
		JSONObject info = results.next(20);
		assertEquals(2, info.getInt("simCount"));
		assertEquals("CMCC", info.getJSONArray("simInfo").getJSONObject(0).getString("operator"));
		assertEquals("CUCC", info.getJSONArray("simInfo").getJSONObject(1).getString("operator"));
		assertEquals(1, info.getInt("defaultDataSimId"));
		host.insertSims(new String[0][]);
		helper.getSimInfo(APP_ID, APP_KEY, results);
		assertEquals(0, results.next(20).getInt("simCount"));
	}

	/**
	 * After a sign-in no security code is set ("0"). Operation "0" with 2468 and then operation
	 * "1" with 2468 succeed, while operation "1" with 1357 gives 103153.
	 */
	@Test
	public void securityCode() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		results.next(20);
		helper.openSecurityCodeActivity(APP_ID, APP_KEY, MSISDN, results);
		assertEquals("0", results.next(20).getString("ifsetsecuritycode"));
		helper.operateSecurityCode(APP_ID, APP_KEY, MSISDN, "2468", "0", results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.operateSecurityCode(APP_ID, APP_KEY, MSISDN, "2468", "1", results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		helper.operateSecurityCode(APP_ID, APP_KEY, MSISDN, "1357", "1", results);
		assertEquals(103153, results.next(20).getInt("resultCode"));
	}

	/**
	 * selectSimLogin, sendMessage and dial on SIM 1 each get 102299; dial on SIM 3 gives 102203.
	 */
	@Test
	public void selectSimSendMessageAndDialAreNotServed() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		results.next(20);
		helper.selectSimLogin(1, 42L, results);
		assertEquals(102299, results.next(20).getInt("resultCode"));
		helper.sendMessage(APP_ID, APP_KEY, "10086", "hello", 1, results);
		assertEquals(102299, results.next(20).getInt("resultCode"));
		helper.dial(APP_ID, APP_KEY, "10086", 1, results);
		assertEquals(102299, results.next(20).getInt("resultCode"));
		helper.dial(APP_ID, APP_KEY, "10086", 3, results);
		assertEquals(102203, results.next(5).getInt("resultCode"));
	}

	@Test
	public void connectUrlAndNewVersion() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		host.server.offerVersion("3.2.4.0");
		helper.checkNewVersion(results);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		File jar = new File(SdkInfo.resolveUpdateDir(host.app.getFilesDir().getPath()), "cmcc-sso-3.2.4.0.jar");
		// Polls up to 100 times 50 ms, about 5 seconds, because the record can appear after
		// checkNewVersion has answered.
		for (int i = 0; i < 100 && !FileUtils.hasFileHashRecord(host.app, jar); i++) {
			Thread.sleep(50);
		}
		assertTrue(FileUtils.hasFileHashRecord(host.app, jar));
		helper.setConnectUrl("http://127.0.0.1:1/sso", Host.SMS_ADDRESS);
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		assertEquals(102102, results.next(20).getInt("resultCode"));
	}

	/**
	 * All three calls are made before any answer is read; the answers come back in call order.
	 */
	@Test
	public void requestsAreAnsweredInOrder() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getSimInfo(APP_ID, APP_KEY, results);
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		helper.getSimInfo(APP_ID, APP_KEY, results);
		assertTrue(results.next(20).has("simCount"));
		assertFalse(results.next(20).has("simCount"));
		assertTrue(results.next(20).has("simCount"));
	}

	/**
	 * One answered request comes before the swap to a service that never answers. The next request
	 * gets nothing in a wait of 50, then 102102 within a further 10.
	 */
	@Test
	public void unansweredRequestEndsAt55Seconds() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		results.next(20);
		host.bindSilentService();
		helper.getSimInfo(APP_ID, APP_KEY, results);
		assertEquals(null, results.next(50));
		assertEquals(102102, results.next(10).getInt("resultCode"));
	}

	/**
	 * Two requests go to a service that never answers, and the helper is closed 300 ms later. A
	 * request after close gets 102299 within 5, and nothing else arrives within 2, so neither
	 * queued request is answered.
	 */
	@Test
	public void closeDropsQueuedRequests() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		results.next(20);
		host.bindSilentService();
		helper.getSimInfo(APP_ID, APP_KEY, results);
		helper.getSimInfo(APP_ID, APP_KEY, results);
		Thread.sleep(300);
		helper.close();
		helper.getSimInfo(APP_ID, APP_KEY, results);
		assertEquals(102299, results.next(5).getInt("resultCode"));
		assertEquals(null, results.next(2));
	}

	/**
	 * With WAP off on Wi-Fi, the result is read after a data SMS is carried, and no network
	 * callbacks remain registered with the connectivity shadow.
	 */
	@Test
	public void disabledWapInWifiUsesDataSms() throws Exception {
		AuthnHelperCore helper = phone("1", "wifi");
		helper.disableWapInWifi();
		helper.getAccessToken(APP_ID, APP_KEY, null, null, results);
		host.carryDataSms(0);
		assertEquals(102000, results.next(20).getInt("resultCode"));
		assertTrue(shadowOf(host.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
	}

	/**
	 * The log file gets the getSmsCode start line while logging is on; after disableLog, another
	 * request leaves its length unchanged.
	 */
	@Test
	public void enableLogCollectsTheDeviceLogUntilDisabled() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		File log = new File(SdkInfo.getLogFilePath(host.app));
		helper.enableLog(true);
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		results.next(20);
		awaitLogCollector();
		helper.disableLog();
		awaitLogCollector();
		assertTrue(Files.readString(log.toPath()).contains("getSmsCode start."));
		long size = log.length();
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		results.next(20);
		awaitLogCollector();
		assertEquals(size, log.length());
	}

	/**
	 * Polls every 20 ms, up to 250 times (about 5 seconds), while any live thread's stack mentions
	 * "LogCollector". It returns quietly on timeout, so the later asserts are what fail.
	 */
	private static void awaitLogCollector() throws InterruptedException {
		for (int i = 0; i < 250 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> Arrays.toString(t.getStackTrace()).contains("LogCollector")); i++) {
			Thread.sleep(20);
		}
	}

	/**
	 * After one answered request, the SsoService component is bound to a stub whose callback
	 * always throws RemoteException; the next request gets 102302.
	 */
	@Test
	public void failingServiceCallGives102302() throws Exception {
		AuthnHelperCore helper = phone("1", "mobile");
		helper.getSmsCode(APP_ID, APP_KEY, MSISDN, "1", results);
		results.next(20);
		shadowOf(host.app).setComponentNameAndServiceForBindService(
				new ComponentName(host.app, com.cmcc.sso.service.SsoService.class), new ISsoService.Stub() {
					@Override
					public void callback(Bundle bundle, IPCCallback cb) throws RemoteException {
						throw new RemoteException("service died");
					}
				});
		helper.getSimInfo(APP_ID, APP_KEY, results);
		assertEquals(102302, results.next(20).getInt("resultCode"));
	}
}
