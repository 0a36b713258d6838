/*
 * Runs one bootstrap attempt at a time: startGbaProxy makes a fresh GbaSession, waits for
 * GbaProxyService.instance to appear, hands it the session and arms a 10-second GbaTimeoutTask.
 * onGbaResult gives the caller's callback at most one result Bundle per session. The remaining
 * static helpers read SIM and subscription data through reflection on SubscriptionManager, wrap
 * SharedPreferences, and build AES and SHA-256 values, JSON results from Bundles, root and hook
 * scores, device-info JSON and zip extraction. getSimInfoList feeds getImsiList, getSimCount,
 * getSimCardType and the slot lookups. As a side effect it sets ResultHolder's static data SIM id,
 * which getDefaultSubIndex and getDefaultImsi read only after calling it again.
 */
package com.cmcc.proxy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.config.SdkConstants;
import com.cmcc.sso.authn.ResultHolder;
import com.cmcc.sso.sdk.auth.AuthnConstants;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.CodecUtils;
import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.OperatorUtils;
import com.cmcc.sso.utils.RSAUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GbaProxyManager {

    /**
     * The caller's callback, replaced on every startGbaProxy; onGbaResult forwards to it only when
     * it is non-null.
     */
    private GbaCallback callback = null;
    /**
     * A java.util.Timer rejects new tasks once cancelled, so startGbaProxy cancels this one and
     * builds a new Timer before scheduling each timeout.
     */
    private Timer timer = new Timer();
    /**
     * Null until startGbaProxy runs; onGbaResult needs it to stop GbaProxyService.
     */
    Context context = null;
    /**
     * The current attempt's session, which also serves as the lock in onGbaResult, so onGbaResult
     * must not run before startGbaProxy has set it.
     */
    private GbaSession gbaSession;

    /**
     * Handed to each new GbaSession; it is built with this manager as its argument.
     */
    private GbaCallback internalCallback = new DefaultGbaCallback(this);

    /**
     * The check-and-clear of the active flag happens under the session's lock, so if this is
     * reached more than once for one session (service result, timeout, failure path), only the
     * first call stops the timer and service and reaches the callback.
     */
    void onGbaResult(Bundle retData) {
        synchronized (gbaSession) {
            if (!gbaSession.isActive()) {
                return;
            }
            gbaSession.setActive(false);
        }
        // Timer and service shutdown errors are only logged, so the callback below still receives
        // the result.
        try{
            timer.cancel();
            timer.purge();
            GbaProxyService.stopService(context);
        }catch (Exception e) {
            Logger.warn("gba callback overdue timer state invalid!");
        }
        if (callback != null)
            callback.onResult(retData);
    }

    /**
     * Blocks the calling thread for up to 25 sleeps of 500 ms (12.5 s) while waiting for the
     * service instance, which is longer than the 10 000 ms timeout armed just before the wait.
     */
    public final void startGbaProxy(Context context, GbaCallback callback, boolean isActiveLogin) {
        // Each call gets a new session marked active, and the session is the state that
        // onGbaResult later checks and clears.
        gbaSession = new GbaSession(context, internalCallback);
        gbaSession.setActive(true);
        this.callback = callback;
        this.context = context;
        try {
            // Cancel first so a timeout from an earlier attempt cannot fire against this one, then
            // schedule on a fresh Timer.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new GbaTimeoutTask(this), 10000L);
            int i = 0;
            // The post-increment lets i run from 1 to 25, so at most 25 sleeps happen before the
            // loop gives up with instance still null.
            while (GbaProxyService.instance == null && i++ < 25) {
                Logger.debug("the " + i + "th wait, " + (i + 1) * 500 + "ms total");
                Thread.sleep(500);
            }

            if (GbaProxyService.instance != null) {
                // The timeout may have fired during the wait and cleared the flag; initializing
                // only while active avoids starting a session whose result was already reported.
                if (gbaSession.isActive()) {
                    GbaProxyService.instance.GBAInitialize(false, gbaSession);
                }
            } else {
                Logger.debug("open gba proxy failed , start trying other types...");
                onGbaResult(buildResult(false, null, null));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("gba initialize error!");
            onGbaResult(buildResult(false, null, null));
        }

    }

    /**
     * Returns 1 when there is no usable active network, 4 for a mobile connection whose extra info
     * (the APN) is non-empty, and 2 for anything else, so a mobile connection without extra info
     * is reported the same as WLAN.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isAvailable()) {
            return 1; //none网络
        }

        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            String apn = activeNetwork.getExtraInfo();
            if (!TextUtils.isEmpty(apn)) {
                return 4; //移动数据
            }
        }

        return 2;//wlan网络
    }

    /**
     * Values are stored as strings (see saveIntPref), so the value is parsed; when the key is
     * missing, empty or not a number, def is returned unchanged.
     */
    public static int getIntPref(Context context, String key, int def) {
        String prefString = getPrefString(context, key);
        if (!TextUtils.isEmpty(prefString)) {
            try {
                def = Integer.valueOf(prefString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return def;
    }

    public static Bundle newFailureResult() {
        return buildResult(false, null, null);
    }

    /**
     * Wraps buildResult with success set; this is the only public path that puts a btid into the
     * result.
     */
    public static Bundle newSuccessResult(String btid, String lifetime) {
        return buildResult(true, btid, lifetime);
    }

    /**
     * The success flag is always present; btid and lifetime are added only when success is true,
     * so failure Bundles carry just the flag.
     */
    private static Bundle buildResult(boolean success, String btid, String lifetime) {
        Bundle retData = new Bundle();
        retData.putBoolean("success", success);
        if (success) {
            retData.putString("btid", btid);
            retData.putString("", lifetime);
        }
        return retData;
    }

    /**
     * getDeclaredField looks only at fields declared by targetClass itself, not inherited ones;
     * pass a null target for static fields.
     */
    public static Object getPrivateField(Object target, Class targetClass, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = targetClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Hex of the SHA-256 digest of the raw bytes; if the algorithm lookup fails, the initial value
     * is returned unchanged.
     */
    public static String sha256Hex(byte[] content) {
        String sha256Hex = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            sha256Hex = LogUtils.bytesToHex(messageDigest.digest(content));
            Logger.debug("Sha256", sha256Hex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha256Hex;
    }

    /**
     * Drops everything up to and including the first space, so "Digest a=1,b=2" becomes "a=1,b=2"
     * before the comma split; with no space, indexOf gives -1 and the whole header is kept.
     * Returns null for empty input or an empty remainder.
     */
    public static Map parseParamMap(String header) {
        Map result = null;
        if (!TextUtils.isEmpty(header)) {
            header = header.substring(header.indexOf(" ") + 1);
            if (!TextUtils.isEmpty(header)) {
                result = LogUtils.parseParams(header, ",");
            }
        }
        return result;
    }

    /**
     * Selects message text by result code and passes -1 as randomSso, which
     * newResultJsonWithSession treats as absent.
     */
    public static JSONObject errorResult(int resultCode) {
        String errorString = "";
        switch (resultCode) {
            case 102202:
                errorString = "";
                break;

            case AuthnConstants.CLIENT_CODE_PARAM_ERROR:
                errorString = "";
                break;

            case 102204:
                errorString = "";
                break;

            case 102302:
                errorString = "";
                break;

            case 102001:
                errorString = "";
        }
        return newResultJsonWithSession(resultCode, errorString, -1);
    }

    /**
     * On a JSONException the object built so far is returned rather than null.
     */
    public static JSONObject newResultJson(int resultCode, String validCode) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", resultCode);
            result.put("validcode", validCode);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("JSONException : " + e.getMessage());
        }
        return result;
    }

    /**
     * resultString is added only when non-empty, and randomsso only when strictly positive, so 0
     * and -1 both leave it out.
     */
    public static JSONObject newResultJsonWithSession(int resultCode, String errorString, long randomSso) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", resultCode);

            if (!TextUtils.isEmpty(errorString)) {
                result.put("resultString", errorString);
            }

            if (randomSso > 0) {
                result.put("randomsso", randomSso);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("JSONException : " + e.getMessage());
        }
        return result;
    }

    /**
     * Missing int keys read as 0 through Bundle.getInt, except defaultDataSimId, which defaults to
     * -1 and is then left out. A malformed simInfo string throws JSONException, which leaves the
     * keys already put.
     */
    public static JSONObject simInfoToJson(Bundle bundle) {
        JSONObject result = new JSONObject();

        try {
            int simCount = bundle.getInt("simCount");
            result.put("resultCode", bundle.getInt("resultCode"));
            result.put("simCount", simCount);
            result.put("sdkVersion", bundle.getInt("sdkVersion"));

            int dataId = bundle.getInt("defaultDataSimId", -1);
            if (dataId >= 0) {
                result.put("defaultDataSimId", dataId);
            }

            if (simCount > 0) {
                int defaultId = bundle.getInt("defaultDataSimId", -1);
                if (defaultId >= 0) {
                    result.put("defaultDataSimId", defaultId);
                }
                String simInfo = bundle.getString("simInfo");
                if (!TextUtils.isEmpty(simInfo)) {
                    result.put("simInfo", new JSONArray(simInfo));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("JSONException : " + e.getMessage());
        }
        return result;
    }

    /**
     * Synchronized on the class like getLongPref; commit writes synchronously before returning.
     */
    public static synchronized void saveLongPref(Context context, String key, long value) {
        SharedPreferences.Editor pref = context.getSharedPreferences("", Context.MODE_PRIVATE).edit();
        pref.putLong(key, value);
        pref.commit();
    }

    /**
     * Unlike commitStringPref this is not synchronized, though both write the same preferences
     * file with commit.
     */
    public static void saveStringPref(Context context, String key, String value) {
        SharedPreferences.Editor pref = context.getSharedPreferences("", Context.MODE_PRIVATE).edit();
        pref.putString(key, value);
        pref.commit();
    }

    /**
     * A null argument is ignored and close failures are only printed, so this can be used
     * unguarded in finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void releaseLock(FileLock lock) {
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the first three digits of the network operator code with the first three of the
     * chosen SIM's IMSI. An unknown operator (empty or shorter than three characters) counts as a
     * match.
     */
    public static boolean isOperatorMatch(Context context, int simId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();

        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            // -1 means "pick for me" and is resolved through getDefaultSimSlot, which itself
            // returns -1 when no suitable SIM is found, leading to false below.
            if (simId == -1) {
                simId = getDefaultSimSlot(context);
            }

            if (simId < 0) {
                return false;
            } else {
                // Slot ids above 0 are 1-based and become list indexes, while 0 stays index 0; for
                // example simId 2 reads list entry 1.
                if (simId > 0) {
                    simId = simId - 1;
                }

                List<ResultHolder> list = getSimInfoList(context);
                if (list.size() > simId && list.get(simId) != null && !TextUtils.isEmpty(list.get(simId).getImsi())) {
                    String imsi = list.get(simId).getImsi();
                    if (imsi.length() >= 3) {
                        String mcc = operator.substring(0, 3);
                        return imsi.substring(0, 3).equals(mcc);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * simId is a 1-based slot: a subscription matches when its getSimSlotIndex plus one equals
     * simId, so simId 0 or an unknown slot falls through to false. true only means the message was
     * handed to the subscription's SmsManager; sending status arrives through sendPI.
     */
    public static boolean sendDataSms(Context context, int simId, byte[] data, PendingIntent sendPI) {
        try {
            Class subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            Object subSvc = subscriptionManagerClass.getMethod("from", Context.class).invoke(null, context);
            Method getSubInfoListMtd = subSvc.getClass().getMethod("getActiveSubscriptionInfoList");
            List<Object> subInfoList = (List<Object>) getSubInfoListMtd.invoke(subSvc);
            for (Object subInfo : subInfoList) {
                if (((int) subInfo.getClass().getMethod("getSimSlotIndex").invoke(subInfo) + 1) == simId) {
                    final int subId = (int) subInfo.getClass().getMethod("getSubscriptionId").invoke(subInfo);
                    Logger.info("Sending sms using subid: " + subId);
                    Method getSmsMgrMtd = SmsManager.class.getMethod("getSmsManagerForSubscriptionId", int.class);
                    Object smsMgrObj = getSmsMgrMtd.invoke(null, subId);
                    if (smsMgrObj != null) {
                        // The value from ConfigReader.getSmsPort for this card type is passed as
                        // the destination address of sendDataMessage, followed by a fixed
                        // destination port and no delivery intent.
                        String port = ConfigReader.getSmsPort(context, GbaProxyManager.getSimCardType(context, simId));
                        if (!TextUtils.isEmpty(port)) {
                            smsMgrObj.getClass()
                                    .getMethod("sendDataMessage", String.class, String.class, short.class, byte[].class,
                                            PendingIntent.class, PendingIntent.class)
                                    .invoke(smsMgrObj, port, null, (short)2000, data, sendPI, null);
                            return true;
                        } else {
                            Logger.warn("data sms not supported for this sim card.");
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns the stored comma-separated value split into fields, or null when ConfigStore holds
     * nothing for the package.
     */
    public static String[] queryAppInfo(Context context, String pkgName) {
        String appLocalInfo = ConfigStore.getString(context, pkgName, null);
        Logger.info("appinfo query========================" + appLocalInfo);
        if (appLocalInfo != null) {
            return appLocalInfo.split(",");
        }
        return null;
    }

    /**
     * simId is SLOT id.
     */
    public static int getSimCardType(Context context, int simId) {
        // With several IMSIs, slot 0 is ambiguous and gives -1; with one IMSI, slot 0 is treated
        // as slot 1. Slots are otherwise 1-based, so for "a,b" slot 2 checks "b". Results are 1, 2
        // or 3 from isMobileImsi, isUnicomImsi and isTelecomImsi in that order, or -1 when none
        // matches.
        int simType = -1;
        String imsis = getImsiList(context);
        if (simId >= 0 && !TextUtils.isEmpty(imsis)) {
            String[] imsiList = imsis.split(",");

            Logger.debug("imsis: " + imsis);

            // Guards the simId - 1 index below: a slot larger than the number of IMSIs skips the
            // checks and returns -1.
            if (imsiList.length >= simId) {
                if (imsiList.length > 1 && simId == 0) {// several SIMs but no slot given
                    return simType;
                }
                if (imsiList.length == 1 && simId == 0) {
                    simId += 1;
                }

                new OperatorUtils(context);
                if (OperatorUtils.isMobileImsi(imsiList[simId - 1])) {
                    simType = 1;
                } else if (OperatorUtils.isUnicomImsi(imsiList[simId - 1])) {
                    simType = 2;
                } else if (OperatorUtils.isTelecomImsi(imsiList[simId - 1])) {
                    simType = 3;
                }
            }
        }
        return simType;
    }

    /**
     * Reads a value written with putLong by saveLongPref; values saved as strings by
     * saveStringPref are not readable here.
     */
    public static synchronized long getLongPref(Context context, String key, long def) {
        return context.getSharedPreferences("", Context.MODE_PRIVATE).getLong(key, def);
    }

    /**
     * Returns the first address in enumeration order that is neither IPv6 nor loopback, in
     * practice a non-loopback IPv4 address; null when none exists or the interfaces cannot be
     * listed.
     */
    public static String getLocalIpAddress() {
        String ipaddress = null;
        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
                Enumeration addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    if (address instanceof Inet6Address || address.isLoopbackAddress()) {
                        continue;
                    }
                    if (!"".equals(address.getHostAddress())) {
                        ipaddress = address.getHostAddress();
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.warn("SocketException");
        }

        return ipaddress;
    }

    /**
     * getAllImeis never returns a null array, but entries can be null and are then appended as the
     * text "null"; for ["a","b"] with "," the result is "a,b".
     */
    public static String joinImeis(Context context, String separator) {
        String[] imeis = getAllImeis(context);
        String returnImei = "";
        for (int i = 0; i < imeis.length; i++) {
            returnImei += imeis[i];
            if (i + 1 < imeis.length) {
                returnImei += separator;
            }
        }
        return returnImei;
    }

    /**
     * The password's bytes in the platform charset are the AES key, so they must be 16, 24 or 32
     * bytes long or init throws and null is returned. The IV is a new block-size array, built the
     * same way in aesDecrypt, so the two methods pair with each other.
     */
    public static String aesEncrypt(String password, String data) {
        String result = null;
        try {
            SecretKey key = new SecretKeySpec(password.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] ivBytes = new byte[cipher.getBlockSize()];
            AlgorithmParameterSpec spec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] cipherText = cipher.doFinal(data.getBytes("UTF-8"));
            result = CodecUtils.encodeBase64(cipherText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies both values as stored in the Bundle; absent keys give null, and JSONObject.put with a
     * null value removes the key.
     */
    public static JSONObject userListToJson(Bundle bundle) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", bundle.get("resultCode"));
            result.put("userlist", bundle.get("userlist"));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("JSONException : " + e.getMessage());
        }
        return result;
    }

    /**
     * Stored as a string so getIntPref, which parses strings, can read it back.
     */
    public static void saveIntPref(Context context, String key, int value) {

        saveStringPref(context, key, String.valueOf(value));
    }

    /**
     * Synchronized counterpart of saveStringPref; both commit synchronously.
     */
    public static synchronized void commitStringPref(Context context, String key, String value) {

        SharedPreferences.Editor pref = context.getSharedPreferences("", Context.MODE_PRIVATE).edit();
        pref.putString(key, value);
        pref.commit();
    }

    /**
     * Calls a non-public ConnectivityManager method by reflection; any failure (method missing,
     * access refused) leaves the result false.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    /**
     * lastTime is epoch milliseconds as text; only day of month and month are compared, so the
     * same date in an earlier year also returns true. Empty or non-numeric input returns false.
     */
    public static boolean isSameDayAndMonth(String lastTime) {

        if (!TextUtils.isEmpty(lastTime)) {
            try {
                Date lastDate = new Date(Long.valueOf(lastTime));
                Calendar cal = Calendar.getInstance();
                cal.setTime(lastDate);
                int lastDay = cal.get(Calendar.DAY_OF_MONTH);
                int lastMonth = cal.get(Calendar.MONTH);

                cal.setTime(new Date());
                int currentDay = cal.get(Calendar.DAY_OF_MONTH);
                int currentMonth = cal.get(Calendar.MONTH);
                return (lastDay == currentDay) && (lastMonth == currentMonth);
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    public static String getCpuArch() {
        String cpuAbi = null;
        try {
            Field field = android.os.Build.class.getDeclaredField("");
            cpuAbi = (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back only when the first lookup gave nothing and the API level is 22 or higher;
        // the first SUPPORTED_ABIS entry is the device's preferred ABI.
        if (TextUtils.isEmpty(cpuAbi) && Build.VERSION.SDK_INT >= 22) {
            try {
                Field field = android.os.Build.class.getDeclaredField("SUPPORTED_ABIS");
                cpuAbi = ((String[]) field.get(null))[0];
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("can't get CPU_ABI... " + cpuAbi);
                return null;
            }
        }
        if ("".equals(cpuAbi)) {
            return "";
        } else if ("armeabi".equals(cpuAbi)) {
            return "";
        } else if ("armeabi-v7a".equals(cpuAbi)) {
            return "";
        } else if ("mips".equals(cpuAbi)) {
            return "";
        } else if ("mips64".equals(cpuAbi)) {
            return "";
        } else if ("".equals(cpuAbi)) {
            return "";
        } else if ("".equals(cpuAbi)) {
            return "";
        } else {
            Logger.error("can't get CPU_ABI... " + cpuAbi);
            return null;
        }
    }

    /**
     * Synchronized like getLongPref; def is returned when the key is absent.
     */
    public static synchronized String getStringPref(Context context, String key, String def) {

        return context.getSharedPreferences("", Context.MODE_PRIVATE).getString(key, def);
    }

    /**
     * Inverse of aesEncrypt with the same key rule and IV; any failure (bad Base64, wrong key
     * length, bad padding) yields null.
     */
    public static String aesDecrypt(String password, String in) {
        String decrypted = null;
        try {
            byte[] cipherText = CodecUtils.decodeBase64(in);
            SecretKeySpec key = new SecretKeySpec(password.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] ivBytes = new byte[cipher.getBlockSize()];
            AlgorithmParameterSpec spec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            byte[] plainText = cipher.doFinal(cipherText);
            decrypted = new String(plainText, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * resultCode is always the success constant. Credentials, operator and openid are added only
     * when a password is present, and a missing openid becomes an empty string.
     */
    public static JSONObject tokenResultToJson(Bundle bundle) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", AuthnConstants.CLIENT_CODE_SUCCESS);
            result.put("passid", bundle.getString("passid"));
            result.put("token", bundle.getString("token"));

            String username = bundle.getString("username");
            String password = bundle.getString("password");
            if (!TextUtils.isEmpty(password)) {
                result.put("username", username);
                result.put("password", password);
                result.put("operator", bundle.getString("operator"));
                String openid = bundle.getString("openid");
                if (openid == null) {
                    openid = "";
                }
                result.put("openid", openid);
            } else {
                result.put("", LogUtils.maskNumber(username));
            }

            // A missing simId reads as 0 and is kept, while values outside 0, 1 and 2 are reported
            // as -1.
            int simId = bundle.getInt("simId");
            if (simId == 0 || simId == 1 || simId == 2) {
                result.put("simId", simId);
            } else {
                result.put("simId", -1);
            }
            Logger.info("getResultForToken = " + LogUtils.toLogText(result));
        } catch (JSONException e) {
            Logger.info("JSONException : " + e.getMessage());
        }
        return result;
    }

    /**
     * Only checks that an active network exists and reports itself available; it does not test
     * whether that network reaches any host.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        }
        Logger.info("network is inavailabe");
        return false;
    }

    /**
     * Compares only the month field, so the same month of an earlier year returns true; empty or
     * non-numeric input returns false.
     */
    public static boolean isSameMonth(String lastTime) {

        if (!TextUtils.isEmpty(lastTime)) {
            try {
                Date lastDate = new Date(Long.valueOf(lastTime));
                Calendar cal = Calendar.getInstance();
                cal.setTime(lastDate);
                int lastMonth = cal.get(Calendar.MONTH);

                cal.setTime(new Date());
                int currentMonth = cal.get(Calendar.MONTH);
                return (lastMonth == currentMonth);
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * Returns the first signature's bytes, or null when the package is not found.
     */
    public static byte[] getPackageSignature(Context context, String packName) {
        PackageManager pm = context.getPackageManager();
        // the calling app's own package is looked up directly
        if (context.getPackageName().equalsIgnoreCase(packName)) {
            PackageInfo storeInfo = null;
            try {
                storeInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            if (storeInfo.packageName.equals(packName)) {
                return storeInfo.signatures[0].toByteArray();
            }
        }
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo packageInfo : list) {
            if (packageInfo.packageName.equals(packName)) return packageInfo.signatures[0].toByteArray();
        }
        return null;
    }

    /**
     * Returns null when the command cannot be started; the caller owns the Process and its
     * streams.
     */
    public static Process execCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return process;
    }

    /**
     * Reads at most 99 lines and returns the trimmed text after the colon on the first line
     * containing "Serial", or an empty string when no such line appears.
     */
    private static String readCpuSerial() {
        String line = "", serial = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (int i = 1; i < 100; i++) {
                line = input.readLine();
                if (line != null) {
                    //查找到序列号所在行
                    if (line.indexOf("Serial") >= 0) {
                        //提取序列号
                        serial = line.substring(line.indexOf(":") + 1, line.length());
                        //去空格
                        serial = serial.trim();
                        break;
                    }
                } else {
                    //文件结尾
                    break;
                }
            }
        } catch (IOException exp) {
            Logger.debug("getCPUSerial() failed...");
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return serial;
    }

    /**
     * Joins each entry's IMSI with commas and removes the trailing one. A null IMSI from the
     * reflective call is turned into the text "null" and still counts as an entry for getSimCount.
     */
    public static String getImsiList(Context context) {
        String imsis = "";
        List<ResultHolder> imsiList = getSimInfoList(context);

        for (int i = 0; i < imsiList.size(); i++) {
            imsis += imsiList.get(i).getImsi() + ",";
        }

        if (imsis.length() > 0) {
            imsis = imsis.substring(0, imsis.length() - 1);
        }

        return imsis;
    }

    /**
     * The same key bytes serve as both AES key and IV, and an AES IV must be 16 bytes, so only a
     * 16-byte key works. The plaintext is decoded with the platform charset, and any failure
     * returns null.
     */
    public static String aesDecryptWithKeyIv(String key, String text) {
        String decryptString = null;
        try {
            SecretKey secKey = new SecretKeySpec(key.getBytes(), "AES");
            AlgorithmParameterSpec ivSec = new IvParameterSpec(key.getBytes());
            Cipher cipherObj = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipherObj.init(Cipher.DECRYPT_MODE, secKey, ivSec);
            byte[] decrypted = cipherObj.doFinal(CodecUtils.decodeBase64(text));
            decryptString = new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptString;
    }

    /**
     * Only the three optional keys are copied, and only when present, so callers can tell a
     * missing value from a null one.
     */
    public static JSONObject ssoResultToJson(Bundle bundle) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", bundle.get("resultCode"));
            if (bundle.containsKey("ifsetsecuritycode")) {
                result.put("ifsetsecuritycode", bundle.get("ifsetsecuritycode"));
            }

            if (bundle.containsKey("secdescurl")) {
                result.put("secdescurl", bundle.get("secdescurl"));
            }

            if (bundle.containsKey("resultString")) {
                result.put("resultString", bundle.getString("resultString"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info("JSONException : " + e.getMessage());
        }
        return result;
    }

    /**
     * Runs only when SdkConstants.sdkVersion equals the literal version shown. It verifies the
     * file's content against its signature file through RSAUtil. A missing file, failed
     * verification or any exception ends the process through System.exit(-1), and the finally
     * block repeats that exit for every path that did not verify.
     */
    public static void verifySoSignature(Context ctx, String soDirAndName) {
        if (SdkConstants.sdkVersion.equals("3.2.3.2")) {
            boolean verifyResult = false;
            File soFile = new File(soDirAndName);
            Logger.debug("checking file: " + soDirAndName);
            try {
                if (soFile.exists()) {
                    String text = Base64Utils.readFileContent(soFile);
                    String soSignature = Base64Utils.readSignatureFile(ctx, new File(soDirAndName));

                    RSAUtil ru = RSAUtil.getInstance(ctx);
                    if (ru.verify(text.getBytes("utf-8"), soSignature)) {
                        Logger.debug("verify success...");
                        verifyResult = true;
                    } else {
                        Logger.debug("verify failed...");
                    }
                }

                if (!verifyResult) {
                    Logger.error("so attach detected...");
                    System.exit(-1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("so attach detected...");
                System.exit(-1);
            } finally {
                if (!verifyResult) {
                    Logger.error("so attach detected...");
                    System.exit(-1);
                }
            }
        } else {
            Logger.warn("update sso verion, skip asset sign checking...");
        }
    }

    /**
     * Returns the first line of the command output, trimmed, or null when there is no output or
     * the command fails.
     */
    private static String readWlanMac() {
        String mac = null;
        String result = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(process.getInputStream()); // 获取执行cmd命令后的结果
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != result; ) {
                result = input.readLine(); // 获取原始mac
                if (null != result) {
                    result = result.trim(); // 去空格
                    mac = result;
                    break;
                }
            }
        } catch (IOException e) {
            Logger.debug("getDeviceMac() failed...");
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return mac;
    }

    /**
     * Same preferences file as the other helpers, with null as the default.
     */
    public static String getPrefString(Context context, String key) {
        return context.getSharedPreferences("", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Hashes the UTF-8 bytes of the text; on either exception the initial value is returned.
     */
    public static String sha256Utf8(String content) {
        String text = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            text = LogUtils.bytesToHex(messageDigest.digest(content.getBytes("UTF-8")));
            Logger.debug("Sha256", text);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * On API 22 and above, one ResultHolder is built per active subscription. When a subscription
     * is the default data one, ResultHolder's static data SIM id is set to its slot index plus
     * one, so that id is 1-based.
     */
    public static List<ResultHolder> getSimInfoList(Context context) {
        List<ResultHolder> simInfoList = new ArrayList<ResultHolder>();
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Class subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
                Object subSvc = subscriptionManagerClass.getMethod("from", Context.class).invoke(null, context);
                String dataSubStr;
                // The default-data-subscription getter has a different name above API 23, hence
                // the version switch.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    dataSubStr = "getDefaultDataSubscriptionId";
                } else {
                    dataSubStr = "getDefaultDataSubId";
                }
                int dataId = (int) subSvc.getClass().getMethod(dataSubStr).invoke(subSvc);
                Method getSubInfoListMtd = subSvc.getClass().getMethod("getActiveSubscriptionInfoList");
                List<Object> subInfoList = (List<Object>) getSubInfoListMtd.invoke(subSvc);
                for (Object subInfo : subInfoList) {
                    ResultHolder holder = new ResultHolder();

                    final int subId = (int) subInfo.getClass().getMethod("getSubscriptionId").invoke(subInfo);
                    holder.setSubId(subId + "");
                    Method getImsiMtd = telMgr.getClass().getMethod("getSubscriberId", int.class);
                    holder.setImsi(getImsiMtd.invoke(telMgr, subId) + "");
                    Method getSimSlotMtd = subInfo.getClass().getMethod("getSimSlotIndex");
                    int simSlotIndex = (int) getSimSlotMtd.invoke(subInfo);
                    if (subId == dataId) {
                        ResultHolder.setDataSimId(simSlotIndex + 1);
                    }

                    simInfoList.add(holder);
                }
            }
        } catch (Exception ignored) {
            Logger.error("++++ permission for reading phone state is not granted...");
        }

        // get imsi from normal phone state
        if (simInfoList.size() <= 0) {
            String imsi = getImsi(context);
            if (!TextUtils.isEmpty(imsi)) {
                ResultHolder holder = new ResultHolder();
                holder.setSubId("0");
                holder.setImsi(imsi);
                simInfoList.add(holder);
            }
        }

        // With exactly one SIM, the data SIM id is reset to 0, which getDefaultImsi and the slot
        // helpers read as "the only SIM".
        if (simInfoList.size() == 1) {
            ResultHolder.setDataSimId(0);
        }

        return simInfoList;
    }

    /**
     * Extracts every entry under unpackZipDir, sending each path through resolveZipEntry. The
     * first IOException, including an entry that would land outside the directory, stops the run
     * and returns false, leaving files already written in place.
     */
    public static boolean unzipFile(String filePath, String unpackZipDir) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(filePath);
            Enumeration<?> entries = zipFile.entries();
            new File(unpackZipDir).mkdirs();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                InputStream in = null;
                FileOutputStream out = null;

                try {
                    if (entry.isDirectory()) {
                        String name = entry.getName();
                        // Directory entry names end with a separator, which is cut off before
                        // resolving.
                        name = name.substring(0, name.length() - 1);
                        File f = resolveZipEntry(unpackZipDir, name);
                        f.mkdirs();
                    } else {
                        File outFile = resolveZipEntry(unpackZipDir, entry.getName());
                        // Parent folders are created for both backslash and slash separated names,
                        // so entries written with either separator get their directories.
                        int index = zipEntryName.lastIndexOf("\\");
                        if (index != -1) {
                            File folder = resolveZipEntry(unpackZipDir, zipEntryName.substring(0, index));
                            folder.mkdirs();
                        }
                        index = zipEntryName.lastIndexOf("/");
                        if (index != -1) {
                            File folder = resolveZipEntry(unpackZipDir, zipEntryName.substring(0, index));
                            folder.mkdirs();
                        }
                        in = zipFile.getInputStream(entry);
                        out = new FileOutputStream(outFile);

                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Both paths are made canonical before comparing, so for base /data/x the name "../y" resolves
     * to /data/y and throws. The trailing separator in prefix stops a sibling such as /data/xy
     * from passing as inside /data/x.
     */
    private static File resolveZipEntry(String baseDir, String name) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        File target = new File(baseDir + File.separator + name);
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("zip entry outside target directory: " + name);
        }
        return target;
    }

    /**
     * Returns null when the subscriber id cannot be read, for example without phone-state
     * permission.
     */
    public static String getImsi(Context context) {
        String imsi = null;
        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telMgr.getSubscriberId();
        } catch (Exception ignored) {
            Logger.error("++++ permission for reading phone state is not granted...");
            return null;
        }

        return imsi;
    }

    private static boolean checkHookInMaps() {
        try {
            Set<String> libraries = new HashSet<String>();
            String mapsFilename = "" + android.os.Process.myPid() + "/maps";
            BufferedReader reader = new BufferedReader(new FileReader(mapsFilename));
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.endsWith("") || line.endsWith(".jar")) {
                    // The mapped file path is taken as the text after the last space of the maps
                    // line.
                    int n = line.lastIndexOf(" ");
                    libraries.add(line.substring(n + 1));
                }
            }

            reader.close();

            // Look for Substrate or Xposed among the mapped files.
            for (String library : libraries) {
                if (library.contains("com.saurik.substrate")) {
                    Logger.debug("HookChecker", "Substrate shared object found: " + library);
                    return true;
                }
                if (library.contains("XposedBridge.jar")) {
                    Logger.debug("HookChecker", "Xposed JAR found: " + library);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.debug("HookChecker", e.toString());
        }
        return false;
    }

    /**
     * The count is capped at 2: no IMSI gives 0, no comma gives 1, and any comma gives 2, even
     * with three entries.
     */
    public static int getSimCount(Context context) {
        int simCount = 0;

        String imsis = getImsiList(context);

        if (TextUtils.isEmpty(imsis)) {
            simCount = 0;
        } else if (!imsis.contains(",")) {
            simCount = 1;
        } else {
            simCount = 2;
        }

        return simCount;
    }

    /**
     * Throwing and catching an exception is used only to capture the current thread's stack; if no
     * frame matches, the initial false is returned.
     */
    private static boolean checkHookInStack() {
        boolean findhookFlag = false;
        try {
            throw new Exception("findhook");
        } catch (Exception e) {
            // Retrieve the stack trace.
            StackTraceElement[] stack = e.getStackTrace();
            // Walk the stack trace.
            int zygoteInitCallCount = 0;
            for (StackTraceElement stackTraceElement : stack) {

                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    zygoteInitCallCount++;
                    if (zygoteInitCallCount == 2) {
                        // a second ZygoteInit frame is taken as a sign of a hooking framework
                        Logger.debug("HookChecker", "Substrate is active on the device.");
                        return true;
                    }
                }

                if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")) {
                    Logger.debug("HookChecker", "A method on the stack trace has been hooked using Substrate.");
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")) {
                    Log.d("", "Xposed is active on the device.");
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                    Logger.debug("HookChecker", "A method on the stack trace has been hooked using Xposed.");
                    return true;
                }

            }
        }
        return findhookFlag;
    }

    /**
     * For a single IMSI, returns 0 when it passes isMobileImsi. With several, the data SIM's slot
     * is used when its IMSI passes, otherwise the slot from getMobileImsiSlot, with values above 2
     * clamped to 1. -1 means no suitable SIM.
     */
    public static int getDefaultSimSlot(Context context) {
        int simId = -1;
        OperatorUtils operatorUtil = new OperatorUtils(context);
        String imsis = getImsiList(context);
        if (!TextUtils.isEmpty(imsis)) {
            if (!imsis.contains(",")) {
                if (OperatorUtils.isMobileImsi(imsis)) simId = 0;
            } else {
                String imsi = getDefaultImsi(context);
                if (OperatorUtils.isMobileImsi(imsi)) {
                    simId = getDataSimSlot(context);
                } else {
                    simId = ((operatorUtil).getMobileImsiSlot());
                    if (simId > 2) {
                        simId = 1;
                    }
                }
            }
        }
        return simId;
    }

    /**
     * Reads the ro.secure system property through reflection on android.os.SystemProperties; the
     * value "0" counts as rooted.
     */
    private static boolean checkRootBySysProp() {
        try {
            Class sysprop = Class.forName("android.os.SystemProperties");
            Method getSecureProMtd = sysprop.getMethod("get", String.class);
            String secure = (String)getSecureProMtd.invoke(null, "ro.secure");
            Log.d("checkRootWithSysProp", "secure" + secure);
            if (secure != null && secure.equals("0")) {
                return true;
            }
        } catch (Exception e) {
            // A reflection failure returns false at once, so the su file checks below are skipped
            // in that case.
            e.printStackTrace();
            return false;
        }
        File file = new File("/system/bin/su");
        if (file.exists()) {
            Log.d("checkRootWithSysProp", "su exists");
            return true;
        }
        file = new File("/system/xbin/su");
        if (file.exists()) {
            Log.d("checkRootWithSysProp", "su exists");
            return true;
        }
        file = new File("/su/bin/su");
        if (file.exists()) {
            Log.d("checkRootWithSysProp", "su exists");
            return true;
        }
        return false;
    }

    /**
     * Single SIM gives 0 when debug mode is on or the IMSI passes isMobileImsi. With several SIMs,
     * the 1-based data index picks the IMSI to check; for "a,b" with index 2 it checks "b" and
     * returns 2. -1 otherwise.
     */
    public static int getDataSimSlot(Context context) {
        int simId = -1;
        String imsis = getImsiList(context);
        if (!TextUtils.isEmpty(imsis)) {
            new OperatorUtils(context);
            if (!imsis.contains(",")) {
                if (SdkConstants.isDebug || OperatorUtils.isMobileImsi(imsis)) simId = 0;
            } else {
                int subIndex = getDefaultSubIndex(context);
                if (subIndex > 0 && (SdkConstants.isDebug || OperatorUtils.isMobileImsi(imsis.split(",")[subIndex - 1]))) {
                    simId = subIndex;
                }
            }
        }

        return simId;
    }

    /**
     * Any line of output from "which su" counts as rooted; no output or a failed start does not.
     */
    private static boolean checkRootByShell() {
        boolean rooted = false;
        BufferedReader in = null;
        try {
            Process p = execCommand("which su");
            if (p != null) {
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                if (in.readLine() != null) {
                    rooted = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }

        return rooted;
    }

    /**
     * Calls getSimInfoList first so ResultHolder's static data SIM id is refreshed before it is
     * read; an empty list or a negative id gives -1.
     */
    public static int getDefaultSubIndex(Context context) {
        int simId = -1;
        List<ResultHolder> list = getSimInfoList(context);
        if (list.size() > 0) {
            int subIndex = ResultHolder.getDataSimId();
            if (subIndex >= 0) {
                simId = subIndex;
            }
        }
        return simId;
    }

    /**
     * Data SIM id 0 (single SIM) maps to index 0 and id k above 0 to index k - 1; for three SIMs
     * and id 3 the third IMSI is returned. Ids below 0 or above the list size give null.
     */
    public static String getDefaultImsi(Context context) {
        List<ResultHolder> list = getSimInfoList(context);
        if (list.size() <= 0) {
            return null;
        }

        int simidx = ResultHolder.getDataSimId();
        if (simidx < 0 || simidx > list.size()) return null;
        if (simidx > 0) {
            simidx = simidx - 1;
        }
        return list.get(simidx).getImsi();
    }

    /**
     * May be null on devices or contexts where the secure setting is unavailable.
     */
    public static String getAndroidId(Context context) {

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Scores 0 to 2: one point for root and one for a hook framework. The system-property check
     * runs only when the shell check finds nothing.
     */
    public static int getRootScore(Context context) {
        int score = 0;
        boolean isRooted = false;
        if (GbaProxyManager.checkRootByShell()) {
            Logger.debug("ROOT find: chckRootWithShell");
            isRooted = true;
        } else if (checkRootBySysProp()) {
            Logger.debug("ROOT find: checkRootWithSysProp");
            isRooted = true;
        }

        if (isRooted) score += 1;

        if (isHookFramework(context)) {
            score += 1;
        }
        return score;
    }

    /**
     * Values are turned into strings with "" +, so missing values appear as the text "null". The
     * SSID is Base64 of its platform-charset bytes. An exception returns the fields put so far.
     */
    public static JSONObject buildDeviceInfoJson(Context context) {
        JSONObject deviceInfo = new JSONObject();

        try {
            deviceInfo.put("", "AndroidV" + android.os.Build.VERSION.SDK_INT);
            deviceInfo.put("dev_model", "" + android.os.Build.MODEL);
            deviceInfo.put("cpuid", "" + readCpuSerial());
            deviceInfo.put("imei", "" + joinImeis(context, ","));
            deviceInfo.put("dev_mac", "" + readWlanMac());
            deviceInfo.put("sim_num", "" + GbaProxyManager.getIccid(context));
            deviceInfo.put("cell_id", "" + null);
            deviceInfo.put("", "" + -1);
            deviceInfo.put("", "" + null);
            deviceInfo.put("wifi_mac", "" + GbaProxyManager.getWifiBssid(context));

            deviceInfo.put("imsi", "" + GbaProxyManager.getImsiList(context));
            deviceInfo.put("wifi_ssid", CodecUtils.encodeBase64(("" + GbaProxyManager.getWifiSsid(context)).getBytes()));//wifi name
            deviceInfo.put("", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * Checks installed package names first, then mapped files, then the stack; the later checks
     * run only when the earlier ones find nothing. Any exception returns false.
     */
    public static boolean isHookFramework(Context context) {
        boolean isHookFrameWorkFlag = false;
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo appInfo : packages) {
                if (appInfo.packageName.equals("de.robv.android.xposed.installer")) {
                    Logger.debug("HookChecker", "Xposed found on the system.");
                    isHookFrameWorkFlag = true;
                    break;
                }
                if (appInfo.packageName.equals("com.saurik.substrate")) {
                    Logger.debug("HookChecker", "Substrate found on the system.");
                    isHookFrameWorkFlag = true;
                    break;
                }
            }

            if (isHookFrameWorkFlag || checkHookInMaps() || checkHookInStack()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when the device id cannot be read.
     */
    private static String getImei(Context context) {
        String gsmImei = null;
        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            gsmImei = telMgr.getDeviceId();
        } catch (Exception e) {
            Logger.debug("getIMEI() failed...");
        }
        return gsmImei;
    }

    /**
     * Every path assigns an array, one entry per phone slot on API 22 and above, so callers such
     * as joinImeis can index it without a null check; entries can still be null.
     */
    private static String[] getAllImeis(Context context) {
        String[] imeis;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Method getPhoneCountMtd = telMgr.getClass().getMethod("getPhoneCount");
                int phoneCnt = (int) getPhoneCountMtd.invoke(telMgr);

                // A non-positive phone count falls back to the single-id call.
                if (phoneCnt <= 0) {
                    imeis = new String[]{getImei(context)};
                } else {
                    imeis = new String[phoneCnt];
                    Method getDeviceIdMtd = telMgr.getClass().getMethod("getDeviceId", int.class);
                    for (int i = 0; i < phoneCnt; i++) {
                        imeis[i] = (String) getDeviceIdMtd.invoke(telMgr, i);
                    }
                }
            } else {
                imeis = new String[]{getImei(context)};
            }
        } catch (Exception e) {
            e.printStackTrace();
            imeis = new String[]{getImei(context)};
        }

        return imeis;
    }

    /**
     * Null when the SIM serial number cannot be read.
     */
    private static String getIccid(Context context) {
        String iccid = null;

        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            iccid = telMgr.getSimSerialNumber();
        } catch (Exception e) {
            Logger.debug("getIccid() failed...");
        }

        return iccid;
    }

    /**
     * The SSID is returned as WifiInfo gives it, which can be wrapped in double quotes, or null on
     * failure.
     */
    private static String getWifiSsid(Context context) {
        String ssid = null;

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ssid = wm.getConnectionInfo().getSSID();
        } catch (Exception e) {
            Logger.debug("getSSID() failed...");
        }

        return ssid;
    }

    /**
     * Returns null when there is no connection info or the lookup throws; otherwise the access
     * point's BSSID as WifiInfo reports it.
     */
    private static String getWifiBssid(Context context) {
        String bssid = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (null == wInfo) return bssid;
            bssid = wInfo.getBSSID();
        } catch (Exception e) {
            Logger.debug("getMNC() failed...");
        }

        return bssid;
    }

}
