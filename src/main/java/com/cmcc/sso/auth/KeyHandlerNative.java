/*
 * Manages the on-disk keystore files and the native library that serves them. initKeystore must
 * run first: it picks the keystore directory (external or app-internal), loads the library and
 * hands the directory to native code. Until then ksDir is null, so every built path starts with
 * "null/". Each record can exist under three file names, each the Base64 of the identifier with
 * nothing, the Android ID or the IMSI list appended. The persist methods write all three,
 * findKsName picks one for reads, and deleteKeystores removes every variant for both the
 * identifier and its cached passid.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkConstants;
import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.loader.DynamicLoadCore;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.DexUtils;
import com.cmcc.sso.utils.FileUtils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.RSAUtil;

import java.io.File;

public class KeyHandlerNative {

    /**
     * Version of the dynamically loaded library already loaded in this process, or null before the
     * first load. It is static, so later initKeystore calls reload only for a newer version.
     */
    private static String loadedLibVersion = null;

    /**
     * Directory set by initKeystore and prefixed to every keystore file name below.
     */
    private static String ksDir = null;

    private static native void b();

    private static native void ipk(RSAUtil rsaUtil, Context context);

    private static native void a(String ksDir);

    private static native boolean h(String ksName, String imsi, String gbaUsername, long gbaExpired, String gbaToken,
                                    long appKeyExpired, String appId, String appKey);

    private static native boolean f(String ksName, String imsi, String gbaUsername, long gbaExpired, String gbaToken,
                                    long appKeyExpired, String appId, String appKey);

    private static native boolean g(String ksName, String imsi, String gbaUsername, long gbaExpired, String gbaToken,
                                    long appKeyExpired, String appId, String appKey);

    private static native boolean e(String ksName, String imsi, String gbaUsername, String gbaToken, long gbaExpired,
                                    String appId, long appKeyExpired, String appKey, String appSign);

    private static native String gb(String ksName);

    private static native String gks(String ksName);

    private static native String d(String ksName, String passid, String sourceId, long sqn, String traceId, Context context);

    /**
     * Name variant built from the identifier plus the IMSI list string, so the same identifier
     * maps to another file when that string changes.
     */
    private static String buildImsiKsName(String keyFileName, Context context) {
        return Base64Utils.encode(keyFileName + GbaProxyManager.getImsiList(context));
    }

    /**
     * Name variant built the same way, but with the Android ID appended.
     */
    private static String buildKsNameV2(String keyFileName, Context context) {
        return Base64Utils.encode(keyFileName + GbaProxyManager.getAndroidId(context));
    }

    /**
     * 在ks目录中查找可用的ks文件名, 找不到时返回null
     */
    public static String findKsName(Context context, String keyFileName) {
        // An empty identifier returns null before any file is checked.
        if (TextUtils.isEmpty(keyFileName)) {
            return null;
        }
        String name1 = Base64Utils.encode(keyFileName);
        String name2 = buildKsNameV2(keyFileName, context);
        String name3 = buildImsiKsName(keyFileName, context);

        File file = null;
        long name2Time = 0L;
        // Candidates are tried in order: the Android ID name, then the IMSI name, then the plain
        // name. name2 holds the current pick and name2Time its modification time.
        if (new File(ksDir + "/" + name2).exists()) {
            Logger.info("use new ks name");
            file = new File(ksDir + "/" + name2);
            name2Time = file.lastModified();
        } else {
            name2 = null;
        }
        // Android O及以上, 新旧文件同时存在时取比新名字文件更新的那个
        if (new File(ksDir + "/" + name3).exists()) {
            // From API 26, when a pick already exists, the IMSI file replaces it only if strictly
            // newer. Below API 26, or with no pick yet, an existing IMSI file always wins. Example
            // on API 28: an Android ID file at time 100 and an IMSI file at 200 gives the IMSI
            // name.
            if (Build.VERSION.SDK_INT >= 26 && name2 != null) {
                long name3Time = new File(ksDir + "/" + name3).lastModified();
                if (name3Time > name2Time) {
                    Logger.info("use imsi ks name above android O");
                    name2 = name3;
                    name2Time = name3Time;
                }
            } else {
                Logger.info("use imsi ks name");
                name2 = name3;
                name2Time = new File(ksDir + "/" + name3).lastModified();
            }
        }

        // The plain name follows the same rule. Below API 26 it wins whenever it exists, while
        // from API 26 the newest file wins and ties keep the earlier candidate. Continuing the
        // example, a plain file at 150 loses to the IMSI file at 200.
        if (new File(ksDir + "/" + name1).exists()) {
            if (Build.VERSION.SDK_INT >= 26 && name2 != null) {
                long name1Time = new File(ksDir + "/" + name1).lastModified();
                if (name1Time > name2Time) {
                    Logger.info("use old ks name above android O");
                    name2 = name1;
                }
            } else {
                Logger.info("use old ks name");
                name2 = name1;
            }
        }
        
        // With no file found, name2 is null and is returned as such; this check only logs.
        if (TextUtils.isEmpty(name2)) {
            Logger.info("ks not found");
        }
        return name2;
    }


    /**
     * Synchronized on the class because it writes the shared static ksDir and loadedLibVersion.
     */
    public static synchronized void initKeystore(Context context) {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();

        String appPkgPath = context.getFilesDir().getPath();

        appPkgPath = SdkInfo.getInternalKsDir(appPkgPath);
        // When FileUtils.useSdcard allows, the directory lives on external storage and is created
        // if missing; the mkdir result is not checked. Otherwise the internal directory under
        // getFilesDir is used.
        if (FileUtils.useSdcard(context)) {
            ksDir = SdkInfo.getExternalKsDir(sdcardPath);

            File dir = new File(ksDir);
            if (!dir.exists() || !dir.isDirectory()) {
                // 如果存储目录不存在则先创建
                dir.mkdir();
            }
        }
        else {
            ksDir = appPkgPath;
        }

        {
            // SYSTEM mode loads the library by name from the system library path and skips the
            // version bookkeeping below.
            if (!TextUtils.isEmpty(SdkConstants.soLoadMode) && SdkConstants.soLoadMode.equals("SYSTEM")) {
                System.loadLibrary("kh");
            }
            else {
                String installPath = DynamicLoadCore.findSoPath(context);
                int startIdx = installPath.indexOf(".so");
                String libVersion = installPath.substring(startIdx - 7, startIdx);

                boolean loadLib = false;
                // The library loads on the first call. Later it loads only when compareVersion
                // reports the installed version as newer than the loaded one, so an equal or older
                // version is not loaded again.
                if (loadedLibVersion == null) {
                    loadedLibVersion = libVersion;
                    loadLib = true;
                }
                else {
                    if (DynamicLoadCore.compareVersion(loadedLibVersion, libVersion) < 0) {
                        loadedLibVersion = libVersion;
                        loadLib = true;
                    }
                }

                if (loadLib) {
                    // The signature check runs on the file before System.load, and extractSo then
                    // runs with the version just recorded.
                    GbaProxyManager.verifySoSignature(context, installPath);
                    System.load(installPath);
                    DynamicLoadCore.extractSo(context, loadedLibVersion);
                }
            }
        }
        // This runs last because calling a native method whose library is not loaded throws
        // UnsatisfiedLinkError.
        a(ksDir);
    }

    /**
     * 持久化处理gba请求回来的key数据
     */
    public static boolean persistKeyEntry(Context context, String keyFileName, String imsi, String passid, long gbaExpiredTm, 
            String gbaToken, long appAppKeyExp, String appId, String key) {
        // The same entry is written under the IMSI name, the plain name and the Android ID name,
        // in that order. Only the last write's result is returned, so a failure of the first two
        // goes unreported.
        h(buildImsiKsName(keyFileName, context), imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
        h(Base64Utils.encode(keyFileName), imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
        String ksName = buildKsNameV2(keyFileName, context);
        return h(ksName, imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
    }

    public static boolean persistKeyEntryV2(Context context, String keyFileName, String imsi, String passid, long gbaExpiredTm,
                                          String gbaToken, long appAppKeyExp, String appId, String key) {
        // Same three-name write as persistKeyEntry, but through native f.
        f(buildImsiKsName(keyFileName, context), imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
        f(Base64Utils.encode(keyFileName), imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
        String ksName = buildKsNameV2(keyFileName, context);
        return f(ksName, imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
    }

    public static boolean persistKeyEntryV3(Context context, String keyFileName, String imsi, String passid, long gbaExpiredTm,
                                            String gbaToken, long appAppKeyExp, String appId, String key) {
        // Same three-name write, through native g.
        g(buildImsiKsName(keyFileName, context), imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
        g(Base64Utils.encode(keyFileName), imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
        String ksName = buildKsNameV2(keyFileName, context);
        return g(ksName, imsi, passid, gbaExpiredTm, gbaToken, appAppKeyExp, appId, key);
    }
    /**
     * 从服务器返回的密匙签名信息,包括appsign
     */
    public static boolean persistSignedKey(Context context, String keyFileName, String imsi, String gbaUserName, String gbaToken, long gbaExpired,
                                           String appId, long appKeyExpire, String appKey, String appSignature) {
        // Writes the entry plus the app signature under all three names through e. Unlike the
        // h/f/g calls, gbaToken comes before gbaExpired and appId before appKeyExpire.
        e(buildImsiKsName(keyFileName, context), imsi, gbaUserName, gbaToken, gbaExpired, appId, appKeyExpire, appKey, appSignature);
        e(Base64Utils.encode(keyFileName), imsi, gbaUserName, gbaToken, gbaExpired, appId, appKeyExpire, appKey, appSignature);
        String ksName = buildKsNameV2(keyFileName, context);
        return e(ksName, imsi, gbaUserName, gbaToken, gbaExpired, appId, appKeyExpire, appKey, appSignature);
    }

    /**
     * 从服务器返回的密匙签名信息,包括appsign
     */
    public static boolean persistSignedKeyV2(Context context, String keyFileName, String imsi, String gbaUserName, String gbaToken, long gbaExpired,
                                           String appId, long appKeyExpire, String appKey, String appSignature) {
        // The body matches persistSignedKey: the same three calls to e with the same arguments.
        e(buildImsiKsName(keyFileName, context), imsi, gbaUserName, gbaToken, gbaExpired, appId, appKeyExpire, appKey, appSignature);
        e(Base64Utils.encode(keyFileName), imsi, gbaUserName, gbaToken, gbaExpired, appId, appKeyExpire, appKey, appSignature);
        String ksName = buildKsNameV2(keyFileName, context);
        return e(ksName, imsi, gbaUserName, gbaToken, gbaExpired, appId, appKeyExpire, appKey, appSignature);
    }

    /**
     * 删除ks目录中包含指定标识符的所有本地密钥记录(支持多种生成方式)
     *
     * @param keyFileName 密钥记录的标识
     */
    public static void deleteKeystores(Context context, String keyFileName) {
        // 删除的话 3种方式一起删

        String passid = AuthCache.getPassid(context, keyFileName);

        {
            // Records may be named after the cached passid as well as the given identifier, so
            // each of the three name forms is built from both. A file is deleted only if it
            // exists.
            File file = new File(ksDir + "/" + buildImsiKsName(passid, context));
            if (file.exists()) {
                Logger.info("delete new imsi enc ks name with passid");
                FileUtils.deleteFile(file.getPath());
            }
        }

        {
            File file = new File(ksDir + "/" + buildImsiKsName(keyFileName, context));
            if (file.exists()) {
                Logger.info("delete new imsi enc ks name with uname");
                FileUtils.deleteFile(file.getPath());
            }
        }

        {
            File file = new File(ksDir + "/" + buildKsNameV2(passid, context));
            if (file.exists()) {
                Logger.info("delete new ks name with passid");
                FileUtils.deleteFile(file.getPath());
            }
        }

        {
            File file = new File(ksDir + "/" + buildKsNameV2(keyFileName, context));
            if (file.exists()) {
                Logger.info("delete old ks name with username");
                FileUtils.deleteFile(file.getPath());
            }
        }

        {
            File file = new File(ksDir + "/" + Base64Utils.encode(passid));
            if (file.exists()) {
                Logger.info("delete old ks name with passid");
                FileUtils.deleteFile(file.getPath());
            }
        }

        {
            File file = new File(ksDir + "/" + Base64Utils.encode(keyFileName));
            if (file.exists()) {
                Logger.info("delete old ks name with username");
                FileUtils.deleteFile(file.getPath());
            }
        }
    }

    /**
     * 从本地获取appkey
     *
     * @param keyStoreFileName 密钥记录的标识
     * @return appkey
     */
    public static String getKeyString(Context context, String keyStoreFileName) {
        // The passid lookup comes first. It is skipped when passid is empty or equals the
        // identifier, since that search would repeat the fallback. If the passid finds no file,
        // the identifier itself is searched.
        String passid = AuthCache.getPassid(context, keyStoreFileName);
        String ksName = null;
        if (!TextUtils.isEmpty(passid) && !passid.equals(keyStoreFileName)) {
            // 优先按passid查找
            ksName = findKsName(context, passid);
            if (ksName != null) {
                return gks(ksName);
            }
        }
        ksName = findKsName(context, keyStoreFileName);
        // Returns null when neither search finds a file; otherwise it returns the value from
        // native gks for that name.
        if (ksName != null) {
            return gks(ksName);
        }
        return null;
    }

    /**
     * 从本地获取token值
     *
     * @param keyStoreFileName 密钥记录的标识
     * @param appId            sourceid
     * @param sqn              sqn
     * @return token
     */
    public static String getToken(Context context, String keyStoreFileName, String appId, long sqn, String traceId) {
        String passid = AuthCache.getPassid(context, keyStoreFileName);
        Logger.info("uname[" + keyStoreFileName + "], sourceid[" + appId + "], sqn[" + sqn + "], passid[" + passid + "].");
        Logger.info("traceid: " + traceId);

        String ksName = null;
        // Unlike getKeyString, the passid search runs even when passid equals the identifier, and
        // passid is passed to d even when empty.
        if (!TextUtils.isEmpty(passid)) {
            ksName = findKsName(context, passid);
        }

        if (TextUtils.isEmpty(ksName)) {
            Logger.debug("trying to find old format ks[not named by passid].");
            ksName = findKsName(context, keyStoreFileName);
            if (TextUtils.isEmpty(ksName)) {
                return null;
            }
        }

        String token = d(ksName, passid, appId, sqn, traceId, context);
        // An empty or null token is logged as it is; any other value is masked as ***.
        Logger.info("token[" + (TextUtils.isEmpty(token) ? token : "***") + "].");
        // An empty result or the literal string "null" counts as no token. Otherwise the last
        // character is dropped, so "abc1" becomes "abc".
        if (TextUtils.isEmpty(token) || "null".equals(token)) {
            return null;
        }

        // 去掉最后一个字符
        return token.substring(0, token.length() - 1);
    }

    public static String getDecodedToken(Context context, String keyFileName) {
        String passid = AuthCache.getPassid(context, keyFileName);
        // Uses the same passid-first lookup as getKeyString. It returns the native gb value for
        // the name found, or null when none is found.
        if (!TextUtils.isEmpty(passid) && !passid.equals(keyFileName)) {
            // 优先按passid查找
            String ksName = findKsName(context, passid);
            if (ksName != null) {
                return gb(ksName);
            }
        }

        String ksName = findKsName(context, keyFileName);
        if (ksName == null) {
            return null;
        }
        return gb(ksName);
    }

    public static void initNative() {
        // Like every native call here, this needs the library loaded by initKeystore.
        b();
    }

    public static void initRsa(RSAUtil util, Context context) {
        // A failure in DexUtils.loadDex is printed and ignored, so ipk still runs.
        try {
            DexUtils.loadDex(context);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        ipk(util, context);
    }
}
