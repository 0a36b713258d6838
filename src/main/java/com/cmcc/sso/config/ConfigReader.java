package com.cmcc.sso.config;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.utils.Logger;

import java.io.InputStream;
import java.util.Properties;

/**
 * Server and SMS addresses: what setConnectUrl stored wins over sso.properties shipped with the SDK.
 */
public final class ConfigReader {

	private static Properties defaults;

	/**
	 * Loaded once, on first use. A missing or unreadable file is only logged, and every default
	 * then reads as null.
	 */
	private static synchronized String getDefault(String key) {
		if (defaults == null) {
			defaults = new Properties();
			try (InputStream in = ConfigReader.class.getResourceAsStream("sso.properties")) {
				defaults.load(in);
			} catch (Exception e) {
				Logger.error("read sso.properties failed");
			}
		}
		return defaults.getProperty(key);
	}

	public static String getServerUrl(Context context) {
		return ConfigStore.getString(context, "connectUrl", getDefault("serverUrl"));
	}

	public static String getLogUploadUrl(Context context) {
		// logPath is appended to whatever UrlResolver makes of the server url.
		return UrlResolver.resolve(getServerUrl(context)) + getDefault("logPath");
	}

	/**
	 * The data SMS address for a SIM of the given operator type (1 CMCC); null where the operator
	 * takes no data SMS.
	 */
	public static String getSmsAddress(Context context, int simType) {
		String address = getDefault("smsAddress." + simType);
		// With no default for this type, the result is null even when connectSmsPort is stored.
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		return ConfigStore.getString(context, "connectSmsPort", address);
	}

	/**
	 * The same value as getSmsAddress.
	 */
	public static String getSmsPort(Context context, int simType) {
		return getSmsAddress(context, simType);
	}
}
