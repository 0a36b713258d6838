package com.cmcc.sso.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cmcc.sso.auth.AuthCache;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the SDK's own storage: the config file and its encrypted twin, the log cache and
 * its quotas, the authn result cache and the sqn counters.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		configPathField().set(null, null);
	}

	private static Field configPathField() throws Exception {
		Field path = ConfigStore.class.getDeclaredField("configFilePath");
		path.setAccessible(true);
		return path;
	}

	private String configPath() throws Exception {
		ConfigStore.getString(context, "any", null);
		return (String) configPathField().get(null);
	}

	@Test
	public void configValueIsKeptInPlainFileAndEncryptedTwin() throws Exception {
		ConfigStore.putString(context, "connectUrl", "http://127.0.0.1:9/sso");
		String path = configPath();
		String twin = path.replace(".xml", "_ex.xml");
		assertEquals("http://127.0.0.1:9/sso", XmlConfigStore.getValue(context, path, "connectUrl"));
		assertEquals("http://127.0.0.1:9/sso", XmlConfigStore.getValue(context, twin, "connectUrl"));
		assertTrue(!new String(Files.readAllBytes(new File(twin).toPath()), StandardCharsets.UTF_8).contains("127.0.0.1"));

		ConfigStore.putLong(context, "counter", 7L);
		assertEquals(7L, ConfigStore.getLong(context, "counter", 0L));
		assertEquals("7", ConfigStore.updateXmlValue(context, "counter", value -> value));
	}

	@Test
	public void tamperedEncryptedFileIsRefused() throws Exception {
		ConfigStore.putString(context, "a", "1");
		ConfigStore.putString(context, "b", "2");
		File twin = new File(configPath().replace(".xml", "_ex.xml"));
		String xml = new String(Files.readAllBytes(twin.toPath()), StandardCharsets.UTF_8);
		int tag = xml.indexOf("<TAG");
		int text = xml.indexOf('>', tag) + 1;
		Files.write(twin.toPath(), (xml.substring(0, text) + xml.substring(text + 4)).getBytes(StandardCharsets.UTF_8));
		assertNull(XmlConfigStore.getValue(context, twin.getPath(), "b"));
		assertEquals("2", ConfigStore.getString(context, "b", null));
	}

	private static JSONArray logs(int count, long requestTime) throws Exception {
		JSONArray logs = new JSONArray();
		for (int i = 0; i < count; i++) {
			logs.put(new JSONObject().put("traceId", "t" + i).put("requestTime", "" + requestTime));
		}
		return logs;
	}

	@Test
	public void logCacheQuotaAndForcedUpload() throws Exception {
		LogCache.applyUploadConfig(context, "{\"limitM\":\"10\",\"limitX\":\"1\",\"limitN\":\"1\"}");
		assertEquals(10, LogCache.getRemainingUploadQuota(context));
		LogCache.recordUploadedCount(context, 6);
		LogCache.recordUploadedCount(context, 6);
		assertEquals(0, LogCache.getRemainingUploadQuota(context));

		long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		LogCache.cacheLogs(context, logs(7, twoDaysAgo));
		assertEquals(5, LogCache.takeLogsForUpload(context).length());
		assertEquals(2, LogCache.takeLogsForUpload(context).length());
		LogCache.cacheLogs(context, logs(3, System.currentTimeMillis()));
		assertNull(LogCache.takeLogsForUpload(context));
		JSONArray untimed = new JSONArray();
		for (int i = 0; i < 6; i++) {
			untimed.put(new JSONObject().put("traceId", "u" + i));
		}
		LogCache.cacheLogs(context, untimed);
		assertEquals(5, LogCache.takeLogsForUpload(context).length());
		assertEquals(1, LogCache.takeLogsForUpload(context).length());
	}

	@Test
	public void authnCacheKeepsSixParts() {
		Map answer = new HashMap();
		answer.put("resultCode", "103000");
		LogUtils.saveAuthnCache(context, answer, "300011860000", "1", "WP", null, "cnonce");
		String[] parts = LogUtils.loadAuthnCache(context);
		assertEquals(6, parts.length);
		assertEquals("103000", LogUtils.jsonStringToMap(parts[0]).get("resultCode"));
		assertEquals("300011", parts[1]);
		assertEquals("null", parts[4]);
		LogUtils.saveAuthnCache(context, answer, "WP", null, null, null, null);
		assertEquals("null", LogUtils.loadAuthnCache(context)[1]);
	}

	@Test
	public void nextSqnNeedsAMatchingCorrection() throws Exception {
		AuthCache.updateUserIds(context, "P1", "13800138000", null, "CMCC", "open1");
		assertEquals("P1", AuthCache.getPassid(context, "13800138000"));
		ConfigStore.putLong(context, "P1", 2000L);
		ConfigStore.putLong(context, "13800138000", 8000L);
		assertEquals(Long.MAX_VALUE, AuthCache.getNextSqn(context, "13800138000"));
		assertTrue(AuthCache.saveSqnForCorrect(context, "P1", 2000L));
		assertEquals(2001L, AuthCache.getNextSqn(context, "13800138000"));
		AuthCache.saveSqnForCorrect(context, "P1", 3000L);
		assertEquals(Long.MAX_VALUE, AuthCache.getNextSqn(context, "13800138000"));
		assertEquals("CMCC", AuthCache.getOperator(context, "13800138000"));
	}
}
