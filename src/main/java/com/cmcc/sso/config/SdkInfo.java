/*
 * Builds the SDK's version strings and the paths of its config, log, library, update and key store
 * files, all beneath a "cmcc_sso" directory under the given root. Each directory getter runs
 * mkdirs before returning the path, so callers can open files in it at once.
 */
package com.cmcc.sso.config;

import android.content.Context;

import java.io.File;

/**
 * Versions of the SDK and the places of its files under a given root.
 */
public final class SdkInfo {

	public static final String SDK_VERSION = "quick_login_android_5.1.0";

	public static final String VERSION = "5.1.0";

	/**
	 * Reports the key store library version from SdkConstants.sdkVersion, which is kept apart from
	 * VERSION.
	 */
	public static String getJarVersion() {
		return SdkConstants.sdkVersion;
	}

	public static String getSdkDir(String root) {
		File dir = new File(root, "cmcc_sso");
		dir.mkdirs();
		return dir.getPath();
	}

	private static String subDir(String root, String name) {
		File dir = new File(getSdkDir(root), name);
		dir.mkdirs();
		return dir.getPath();
	}

	public static String getConfigFilePath(String root) {
		return getSdkDir(root) + "/sso_config.xml";
	}

	/**
	 * Logs go under the app's private files directory, not a caller's root: for example
	 * filesDir/cmcc_sso/log/sso.log, and index 2 gives sso_2.log.
	 */
	public static String getLogFilePath(Context context) {
		return subDir(context.getFilesDir().getPath(), "log") + "/sso.log";
	}

	public static String getLogFilePath(Context context, int index) {
		return subDir(context.getFilesDir().getPath(), "log") + "/sso_" + index + ".log";
	}

	public static String getLibDir(String root) {
		return subDir(root, "lib");
	}

	public static String resolveUpdateDir(String root) {
		return subDir(root, "update");
	}

	public static String getInternalKsDir(String root) {
		return subDir(root, "ks");
	}

	/**
	 * Gives the same directory as getInternalKsDir for the same root; only the root the caller
	 * passes differs.
	 */
	public static String getExternalKsDir(String root) {
		return subDir(root, "ks");
	}
}
