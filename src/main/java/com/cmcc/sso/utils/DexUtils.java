/*
 * Finds the updated SDK jar for the current jar version in the update directory and wraps it in a
 * class loader, or gives null when no such jar exists.
 */
package com.cmcc.sso.utils;

import android.content.Context;

import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.loader.DynamicLoadCore;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * Loads the SDK jar that the updater unpacked, when there is one.
 */
public final class DexUtils {

	public static ClassLoader loadDex(Context context) {
		String updateDir = SdkInfo.resolveUpdateDir(context.getFilesDir().getPath());
		File jar = new File(updateDir + "/" + DynamicLoadCore.FILE_NAME_PREFIX + SdkInfo.getJarVersion() + ".jar");
		if (!jar.exists()) {
			Logger.debug("no updated jar: " + jar.getPath());
			return null;
		}
		// The update directory also receives the optimized dex output.
		return new DexClassLoader(jar.getPath(), updateDir, null, context.getClassLoader());
	}
}
