/*
 * Finds the native library file for the current jar version in the app's lib directory and, when
 * it is absent, extracts it from the app assets and records its hash through FileUtils so
 * isSoValid can check it later. File names are built from a fixed prefix, the CPU architecture and
 * a version string. The class also compares dotted version strings and opens assets packed in the
 * jar. All members are static, and the private constructor keeps instances from being created
 * outside the class.
 */
package com.cmcc.sso.loader;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkConstants;
import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.service.SsoServiceDao;
import com.cmcc.sso.utils.FileUtils;
import com.cmcc.sso.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Locates, verifies and extracts the native library that belongs to the current jar version.
 */
public class DynamicLoadCore {

    public static final String FILE_NAME_PREFIX = SdkConstants.COMMON_PREFIX.replace("COMMON", "") + "cmcc-sso-";
    private static final String SO_FILE_NAME_PREFIX = "libkh_";

    private DynamicLoadCore() {
        Logger.debug("DynamicLoadCore created...");
        Logger.debug("reference ssoservice in DynamicLoadCore: " + SsoServiceDao.class.getCanonicalName());
    }

    /**
     * Compares up to four dot-separated numeric parts and returns -1, 0 or 1; a run of dots counts
     * as one separator. Example: 1.2.3 against 1.2.10 returns -1 at the third part since 3 < 10;
     * 1.2 against 1.2.0 returns -1 because the first runs out first, while 1.2.0 against 1.2
     * returns 1. Parts after the fourth are ignored, and a non-numeric part makes the result 0, as
     * if equal.
     */
    public static int compareVersion(String version1, String version2) {
        String[] vstrs1 = version1.split("[.]+");
        String[] vstrs2 = version2.split("[.]+");

        try {
            for (int i = 0; i < 4; i++) {
                if (vstrs1.length > i) {
                    if (vstrs2.length <= i) {
                        return 1;
                    }
                } else {
                    return -1;
                }
                if (Integer.parseInt(vstrs1[i]) != Integer.parseInt(vstrs2[i])) {
                    if (Integer.parseInt(vstrs1[i]) < Integer.parseInt(vstrs2[i])) {
                        return -1;
                    }
                    if (Integer.parseInt(vstrs1[i]) > Integer.parseInt(vstrs2[i])) {
                        return 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("version compare failed...");
            return 0;
        }

        return 0;
    }

    public static InputStream openAsset(String assetName) {
        Logger.debug("reading from assets: " + assetName);
        // Reads from the class loader under /assets/, that is from the jar rather than Android's
        // AssetManager; getResourceAsStream returns null when the entry is absent.
        return DynamicLoadCore.class.getResourceAsStream("/assets/" + assetName);
    }

    public static String findSoPath(Context context) {
        String soPath = null;
        Logger.debug("JAR VERSION: " + SdkInfo.getJarVersion());

        String soName = soFileName(context, SdkInfo.getJarVersion());
        // Looks in SdkInfo's lib directory under the app files directory, the same place extractSo
        // writes.
        File soFile = new File(SdkInfo.getLibDir(context.getFilesDir().getPath()) + "/" + soName);
        if (soFile.exists()) {
            soPath = soFile.getPath();
        }

        if (!TextUtils.isEmpty(soPath)) {
            Logger.debug("LOAD CURRENT JAR VERSION SO: " + soPath);
        } else {
            // Same name as the file just found missing, so extraction writes exactly the path that
            // was checked.
            String bundledSoName = soFileName(context, SdkInfo.getJarVersion());
            Logger.debug("LOAD DEFAULT SO: " + bundledSoName);
            // Null when extraction fails, and that null is returned to the caller.
            soPath = extractSo(context, bundledSoName);
        }
        return soPath;
    }

    public static boolean isSoValid(Context context, String version) {
        String soName;
        File soFile;
        soName = soFileName(context, version);
        soFile = new File(SdkInfo.getLibDir(context.getFilesDir().getPath()) + "/" + soName);
        boolean valid;
        // Valid only if the file exists and FileUtils.checkStoredHash or
        // FileUtils.hasFileHashRecord returns true; otherwise the file is deleted, so a later
        // findSoPath for that version extracts it again.
        if ((!soFile.exists()) || (!(FileUtils.checkStoredHash(context, soFile) || FileUtils.hasFileHashRecord(context, soFile)))) {
            Logger.warn("check so hash failed, deleting...");
            FileUtils.deleteFile(soFile.getPath());
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    public static String extractSo(Context context, String fileName) {
        InputStream inputStream;
        FileOutputStream os;
        os = null;
        inputStream = null;
        try {
            byte[] buf = new byte[1024];
            File soFile = new File(SdkInfo.getLibDir(context.getFilesDir().getPath()) + "/" + fileName);
            // Any existing file is removed so the copy replaces it.
            if (soFile.exists()) {
                Logger.debug("so existed ");
                soFile.delete();
            }
            os = new FileOutputStream(soFile);
            // native libraries are stored in the assets with a ".soo" extension
            if (fileName.endsWith(".so")) {
                // Only the asset name gets the extra o; the output file keeps its .so name, so
                // libkh_X-1.0.so is read from the asset libkh_X-1.0.soo.
                fileName =  fileName + "o";
            }
            inputStream = context.getAssets().open(fileName);
            if (inputStream == null) return null;

            int total = 0;
            int i;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((i = inputStream.read(buf)) > 0) {
                os.write(buf, 0, i);
                total += i;
            }
            os.flush();
            Logger.debug(" total " + total);

            // The hash is saved only after a full copy; on an exception null is returned and bytes
            // already written stay on disk.
            FileUtils.saveFileHash(context, soFile);
            return soFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed on every path, including the early null return.
            GbaProxyManager.closeQuietly(os);
            GbaProxyManager.closeQuietly(inputStream);
        }
    }

    public static String jarFileName(String version) {
        // For version 1.0 this gives cmcc-sso-1.0.jar, without the FILE_NAME_PREFIX part.
        return "cmcc-sso-" + version + ".jar";
    }

    public static String soFileName(Context context, String version) {
        // The name depends only on CPU architecture and version, so version 1.0 gives libkh_, the
        // architecture, then -1.0.so.
        return SO_FILE_NAME_PREFIX + GbaProxyManager.getCpuArch() + "-" + version + ".so";
    }
}
