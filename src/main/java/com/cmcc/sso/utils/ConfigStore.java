/*
 * Gives typed get and put access to one settings file. Longs and booleans are turned into text,
 * and every read or write is passed to XmlConfigStore together with a cached file path. Each
 * public method first calls initConfigPath. That method keeps the cached path while its file
 * exists and otherwise rebuilds it under external storage or the app's files directory, as
 * FileUtils.useSdcard decides. Every method is synchronized on the class, so refreshing the path
 * and the delegated call happen as one step per caller.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.sso.authn.ValueResolver;
import com.cmcc.sso.config.SdkInfo;

import java.io.File;

public final class ConfigStore {

	/**
	 * Null until the first call, and rebuilt whenever the file it names is missing.
	 */
	private static String configFilePath = null;

	public static synchronized String updateXmlValue(Context context, String key, ValueResolver resolver)
	{
		initConfigPath(context);
		return XmlConfigStore.updateValue(context, configFilePath, key, resolver);
	}
	
	public static synchronized void deleteConfig(Context context)
	{
		initConfigPath(context);
		XmlConfigStore.clearFile(configFilePath);
	}
	
	public static synchronized void putLong(Context context, String key, long value) {
		initConfigPath(context);
		XmlConfigStore.putValue(context, configFilePath, key, value + "");
	}

	public static synchronized void putString(Context context, String key,
			String value) {
		initConfigPath(context);
		XmlConfigStore.putValue(context, configFilePath, key, value);
	}

	public static synchronized void putBoolean(Context context, String key,
			boolean value) {
		initConfigPath(context);
		XmlConfigStore.putValue(context, configFilePath, key, value + "");
	}

	public static synchronized long getLong(Context context, String key,
			long defaultValue) {
		initConfigPath(context);
		String s = XmlConfigStore.getValue(context, configFilePath, key);
		if (!TextUtils.isEmpty(s)) {
			// Stored text that is not a decimal number makes Long.valueOf throw
			// NumberFormatException, which reaches the caller.
			return Long.valueOf(s).longValue();
		} else
			return defaultValue;
	}

	public static synchronized String getString(Context context, String key,
			String defaultValue) {
		initConfigPath(context);
		String s = XmlConfigStore.getValue(context, configFilePath, key);
		return TextUtils.isEmpty(s)?defaultValue:s;
	}

	private static synchronized void initConfigPath(Context context) {
		if (configFilePath != null) {
			File file = new File(configFilePath);
			if(file.exists())
				return;
			else
				Logger.debug("config file not exists, try creating...");
		} 
		
		if (FileUtils.useSdcard(context))
			configFilePath = SdkInfo.getConfigFilePath(Environment.getExternalStorageDirectory().getPath());
		else
			configFilePath = SdkInfo.getConfigFilePath(context.getFilesDir().getPath());

	}

	public static synchronized boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		initConfigPath(context);
		String s = XmlConfigStore.getValue(context, configFilePath, key);
		if (!TextUtils.isEmpty(s)) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other stored
			// text reads as false rather than the default.
			return Boolean.valueOf(s).booleanValue();
		} else
			return defaultValue;
	}
}
