/*
 * Keeps per-user authentication state in ConfigStore: a JSON array of user entries under
 * "username", an array of id records under "userids", "btid______sqn" strings under keys built by
 * buildBtidKey, per-name sequence counters, and cross-process locks under "authnLock" plus a name.
 * Most lookups go through getPassid, which checks user entries (filtered by hasValidBtid, which
 * also prunes entries without a keystore) and then the id records. updateBtid writes the strings
 * that readBtid and readSqn split again, while updateSqn and getNextSqn keep the counters under
 * GBA locks from tryGetAuthnLock that must be paired with releaseAuthnLock. getNetworkType and
 * chooseLoginChannel map device and network state onto the channel strings "gba", "wap",
 * "wapInWifi", "datasms", "mannal" and "disabled".
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkConstants;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.OperatorUtils;
import com.cmcc.sso.utils.ConfigStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; apart from gbaEnabled, all state lives in ConfigStore, so it is shared by
 * every caller that uses the same context's store.
 */
public final class AuthCache {

    /**
     * Process-wide and not persisted: getNetworkType considers "gba" only while this is true, and
     * it starts true until disableGba runs.
     */
    private static boolean gbaEnabled = true;

    /**
     * Stores a reference sequence number under "SQN_FOR_CORRECT_" + passid for getNextSqn to
     * compare against. Returns false without writing when the username is empty, cannot be
     * resolved to a passid, or sqn is below 1000; that floor guarantees at least four decimal
     * digits for getNextSqn's prefix comparison.
     */
    public static boolean saveSqnForCorrect(Context context, String username, long sqn) {
        if (TextUtils.isEmpty(username)) {
            return false;
        }

        // The key uses the resolved passid, so a name with neither a keystore-backed user entry
        // nor a matching id record cannot be saved.
        String passid = getPassid(context, username);
        if (TextUtils.isEmpty(passid)) {
            return false;
        }

        if (sqn < 1000) {
            return false;
        }

        ConfigStore.putLong(context, "SQN_FOR_CORRECT_" + passid, sqn);
        return true;
    }

    /**
     * Reads the two counters that updateSqn stores under the passid key and the username key,
     * holding the GBA lock for both names during the read.
     */
    public static long getBestSqn(Context context, String username) {
        String passid = getPassid(context, username);
        boolean isUsernameLocked = tryGetAuthnLock(context, "GBA", username);
        boolean isPassidLocked = tryGetAuthnLock(context, "GBA", passid);

        long passidSqn = ConfigStore.getLong(context, passid, 0L);
        long usernameSqn = ConfigStore.getLong(context, username, 0L);

        // Each lock is released only if this call acquired it; tryGetAuthnLock returns false when
        // this package already holds the lock, so an outer holder in the same package keeps it.
        if (isUsernameLocked) {
            releaseAuthnLock(context, "GBA", username);
        }
        if (isPassidLocked) {
            releaseAuthnLock(context, "GBA", passid);
        }

        // The passid counter wins when it is above 1000 and the username counter is not ahead of
        // it, or is ahead by 5000 or more. Example: passid 2000, username 1500 gives 2000;
        // username 3000 gives 3000; username 8000 gives 2000; passid 900 always gives the username
        // counter.
        if (passidSqn > 1000 && (usernameSqn <= passidSqn || usernameSqn - passidSqn >= 5000)) {
            return passidSqn;
        } else {
            return usernameSqn;
        }
    }

    /**
     * Returns -1 when setLastUpdateKsTime or setLastUpdateKsTimeNow never wrote this name's key.
     */
    public static long getLastUpdateKsTime(Context context, String username) {
        return ConfigStore.getLong(context, "lastUpdateKsTime" + username, -1L);
    }

    /**
     * Checks in a fixed order: network type 1 gives "disabled"; GBA allowed and available gives
     * "gba"; otherwise wap, then SIM-based choices, with "mannal" as the last resort. Every branch
     * assigns, so the result is never null.
     */
    public static String getNetworkType(Context context) {
        String netType = null;
        if (1 == GbaProxyManager.getNetworkType(context)) {
            Logger.info("network disabled.");
            netType = "disabled";
        } else if (gbaEnabled && GbaHelper.isGbaAvailable(context)) {
            netType = "gba";
            Logger.info("gba type.");
        } else {
            // Runs on every path where "gba" was not chosen, including when gbaEnabled is false.
            GbaHelper.init(context);
            if (isWapAvailable(context)) {
                Logger.info("wap type.");
                netType = "wap";
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.
                        getSystemService(Context.TELEPHONY_SERVICE);
                // Either source suffices: a ready telephony SIM state or a non-empty IMSI list
                // from GbaProxyManager.
                boolean simAvailable = telephonyManager.getSimState()
                        == TelephonyManager.SIM_STATE_READY
                        || !TextUtils.isEmpty(GbaProxyManager.getImsiList(context));

                if (simAvailable) {
                    // With supportNonCmccWap set and mobile data on, "wapInWifi" is chosen without
                    // checking which slot holds a mobile IMSI.
                    if (SdkConstants.supportNonCmccWap && GbaProxyManager.isMobileDataEnabled(context)) {
                        netType = "wapInWifi";
                        Logger.info("support non cmcc wap type.");
                    } else {
                        OperatorUtils operatorUtils = new OperatorUtils(context);
                        int cmccImsiSlot = operatorUtils.getMobileImsiSlot();
                        // "mannal" when no slot holds a mobile IMSI or the operator check for slot
                        // -1 fails; otherwise "wapInWifi" if the current IMSI is mobile and data
                        // is on, else "datasms".
                        if (cmccImsiSlot == -1 || !GbaProxyManager.isOperatorMatch(context, -1)) {
                            netType = "mannal";
                            Logger.info("UP type.");
                        } else if (new OperatorUtils(context).isCurrentImsiMobile() &&
                                GbaProxyManager.isMobileDataEnabled(context)) {
                            netType = "wapInWifi";
                            Logger.info("wap in wifi type.");
                        } else {
                            netType = "datasms";
                            Logger.info("smshttp type.");
                        }
                    }
                } else {
                    netType = "mannal";
                    Logger.info("UP type.");
                }
            }
        }

        return netType;
    }

    /**
     * Returns the requested channel when loginChannelList contains it and it is usable now,
     * otherwise a fallback for that channel, and "disabled" when either argument is empty or
     * nothing fits. Membership is a plain substring test, so a list containing "wapInWifi" also
     * matches the channel "wap".
     */
    public static String chooseLoginChannel(Context context, String channel, String loginChannelList) {
        String loginType = null;

        Logger.info("loginChannel is " + loginChannelList);

        if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(loginChannelList)) {
            if (loginChannelList.indexOf(channel) != -1) {
                // "wapInWifi" is rejected when the network type is 4, and "datasms" needs a mobile
                // IMSI slot; a rejected channel continues into the fallback chain below, while
                // other listed channels are returned directly.
                if (channel.equals("wapInWifi")) {
                    int type = GbaProxyManager.getNetworkType(context);
                    if (4 == type) {
                        Logger.info("ignore wap in wifi in wap environment");
                    } else {
                        return channel;
                    }
                } else {
                    if ("datasms".equals(channel)) {
                        OperatorUtils operatorUtils = new OperatorUtils(context);
                        if (operatorUtils.getMobileImsiSlot() >= 0) {
                            return channel;
                        }
                    } else {
                        return channel;
                    }
                }
            }

            if ("gba".equals(channel)) {
                if (loginChannelList.indexOf("gba") != -1) {
                    loginType = "gba";
                } else {
                    loginType = "disabled";
                }
            } else if ("wap".equals(channel)) {
                if (loginChannelList.indexOf("datasms") != -1 &&
                        new OperatorUtils(context).getMobileImsiSlot() >= 0) {
                    loginType = "datasms";
                } else if (loginChannelList.indexOf("mannal") != -1) {
                    loginType = "mannal";
                } else {
                    loginType = "disabled";
                }
            } else if ("wapInWifi".equals(channel)) {
                if (loginChannelList.indexOf("datasms") != -1 &&
                        new OperatorUtils(context).getMobileImsiSlot() >= 0) {
                    loginType = "datasms";
                } else if (loginChannelList.indexOf("mannal") != -1) {
                    loginType = "mannal";
                } else {
                    loginType = "disabled";
                }
            } else if ("datasms".equals(channel)) {
                if (loginChannelList.indexOf("mannal") != -1) {
                    loginType = "mannal";
                } else {
                    loginType = "disabled";
                }
            } else {
                loginType = "disabled";
            }
        } else {
            loginType = "disabled";
        }

        return loginType;
    }

    /**
     * Stores btid under "BTID_FOR_CORRECT_" + passid, the key getBtidForCorrect reads after the
     * same passid resolution. Returns false when the username is empty or unresolvable.
     */
    public static boolean setBtidForCorrect(Context context, String username, String btid) {
        if (TextUtils.isEmpty(username)) {
            return false;
        }

        String passid = getPassid(context, username);
        if (TextUtils.isEmpty(passid)) {
            Logger.warn("passid for setting btid for correct is null");
            return false;
        }

        Logger.debug("SAVING btid for correct: PASSID: " + passid + ", BTID: " + btid);
        ConfigStore.putString(context, "BTID_FOR_CORRECT_" + passid, btid);
        return true;
    }

    /**
     * Returns the raw JSON text of the user entry array, or null when none is stored.
     */
    public static String getUsernameJson(Context context) {
        return ConfigStore.getString(context, "username", null);
    }

    /**
     * getLastUserInfo prefers this name, and removeUserFromCache compares removed names against
     * it.
     */
    public static void setLastUsername(Context context, String username) {
        ConfigStore.putString(context, "lastusername", username);
    }

    /**
     * The key is "lastUpdateKsTime" joined directly to the phone string, the same key
     * getLastUpdateKsTime reads.
     */
    public static void setLastUpdateKsTime(Context context, String mPhone, long updateKsTime) {
        ConfigStore.putLong(context, "lastUpdateKsTime" + mPhone, updateKsTime);
    }

    public static void setLastUpdateKsTimeNow(Context context, String mPhone) {
        ConfigStore.putLong(context, "lastUpdateKsTime" + mPhone, System.currentTimeMillis());
    }

    /**
     * True when mPhone equals cacheKey directly or resolves through getPassid to cacheKey. An
     * empty mPhone is always false, even when cacheKey is empty too.
     */
    public static boolean isCachedUserMatch(Context context, String mPhone, String cacheKey) {
        Logger.debug("cacheUsername: " + mPhone);
        Logger.debug("passid: " + cacheKey);

        if (TextUtils.isEmpty(mPhone)) {
            return false;
        }

        if (mPhone.equals(cacheKey)) {
            return true;
        } else {
            String cachePassid = getPassid(context, mPhone);
            Logger.debug("cachePassid: " + cachePassid);
            if (TextUtils.isEmpty(cachePassid)) {
                return false;
            }

            return cachePassid.equals(cacheKey);
        }
    }

    /**
     * Two-stage lookup. First the user entry whose "username" equals the name exactly and still
     * has a keystore; a non-empty passid there wins. Otherwise the first "userids" record whose
     * passid, msisdn or email equals the name decides. Returns null for an empty name or no match.
     * The first stage can prune keystore-less user entries from storage as a side effect.
     */
    public static String getPassid(Context context, String username) {
        String passid = null;
        if (TextUtils.isEmpty(username)) {
            return passid;
        }

        JSONObject userInfo = findUserByUsername(context, username);
        if (userInfo != null) {
            Logger.debug("USER INFO: " + userInfo.toString());
            passid = userInfo.optString("passid");
            if (!TextUtils.isEmpty(passid)) {
                return passid;
            }
        }

        JSONArray userids = getUserIdsCache(context);
        for (int i = 0; i < userids.length(); i++) {
            try {
                JSONObject record = (JSONObject) userids.get(i);
                if (username.equals(record.opt("passid"))
                    || username.equals(record.opt("msisdn"))
                    || username.equals(record.opt("email"))) {
                    passid = (String) record.opt("passid");
                    // The first matching record ends the search even when its passid is empty; an
                    // empty passid is reported as null and later records are not examined.
                    if (TextUtils.isEmpty(passid)) {
                        passid = null;
                    }
                    return passid;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Deletes the stored configuration first and only then calls KeyHandlerNative.initNative.
     */
    public static void clearAuthCache(Context context) {
        ConfigStore.deleteConfig(context);
        KeyHandlerNative.initNative();
    }

    /**
     * Counterpart of setBtidForCorrect; null when the username is empty, has no passid, or nothing
     * was stored.
     */
    public static String getBtidForCorrect(Context context, String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }

        String passid = getPassid(context, username);
        if (TextUtils.isEmpty(passid)) {
            Logger.warn("passid for getting btid for correct is null");
            return null;
        }

        String btid = ConfigStore.getString(context, "BTID_FOR_CORRECT_" + passid, null);
        Logger.debug("BTID for correct: " + btid);
        return btid;
    }

    /**
     * Consults only the "userids" records, not the user entries; the first record whose passid,
     * msisdn or email equals the name decides, and an empty openid there is returned as null.
     */
    public static String getOpenid(Context context, String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }

        JSONArray userids = getUserIdsCache(context);
        for (int i = 0; i < userids.length(); i++) {
            try {
                JSONObject json = (JSONObject) userids.get(i);

                if (username.equals(json.opt("passid"))
                    || username.equals(json.opt("msisdn"))
                    || username.equals(json.opt("email"))) {
                    String openid = (String) json.opt("openid");
                    if (TextUtils.isEmpty(openid)) {
                        openid = null;
                    }
                    return openid;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same record matching as getOpenid, but returns the string "NULL" rather than null for an
     * empty name, no match or an empty operator, so the result is never null.
     */
    public static String getOperator(Context context, String username) {
        if (TextUtils.isEmpty(username)) {
            return "NULL";
        }

        JSONArray userids = getUserIdsCache(context);
        for (int i = 0; i < userids.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) userids.get(i);

                if (username.equals(jsonObject.opt("passid"))
                    || username.equals(jsonObject.opt("msisdn"))
                    || username.equals(jsonObject.opt("email"))) {
                    String operator = (String) jsonObject.opt("operator");
                    if (TextUtils.isEmpty(operator)) {
                        operator = "NULL";
                    }
                    return operator;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "NULL";
    }

    /**
     * Only entries returned by getValidUsers count (master phone or auto-login flag, plus a
     * keystore), matched on username or passid. An empty mPhone gives false.
     */
    public static boolean hasUserInCache(Context context, String mPhone) {
        JSONArray validUsers = getValidUsers(context);
        if (validUsers != null && validUsers.length() > 0) {
            if (TextUtils.isEmpty(mPhone)) {
                return false;
            }

            for (int i = 0; i < validUsers.length(); i++) {
                try {
                    JSONObject validUser = validUsers.getJSONObject(i);
                    if (mPhone.equals(validUser.optString("username"))
                        || mPhone.equals(validUser.optString("passid"))) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Picks from valid users. With a default SIM slot of 0 or more, entries whose simId differs
     * are skipped (a missing simId reads as -1). The first remaining entry with an empty username,
     * or an 11-character name without "@", is returned at once. Example: slot 1 with entries [sim0
     * "a@b", sim1 "x@y", sim1 eleven-digit name] returns the third.
     */
    public static JSONObject getDefaultUserInfo(Context context) {
        JSONObject usernameJson = null;
        JSONArray validUsers = getValidUsers(context);
        int simId = GbaProxyManager.getDefaultSimSlot(context);

        if (validUsers != null) {
            JSONObject lastUsernameJson = null;
            for (int i = 0; i < validUsers.length(); i++) {
                try {
                    usernameJson = validUsers.getJSONObject(i);

                    // Seeding with index 0 before the slot filter means that when no entry matches
                    // the slot, the first valid entry is still returned.
                    if (i == 0) {
                        lastUsernameJson = usernameJson;
                    }

                    if (simId >= 0 && usernameJson.optInt("simId", -1) != simId) {
                        continue;
                    }

                    String username = usernameJson.optString("username");
                    if (TextUtils.isEmpty(username)) {
                        return usernameJson;
                    }

                    if (!username.contains("@") && username.length() == 11) {
                        return usernameJson;
                    }

                    lastUsernameJson = usernameJson;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached without an early return: the last slot-matching entry, else the first valid
            // entry, or null when the valid list is empty or no user array exists.
            usernameJson = lastUsernameJson;
        }

        return usernameJson;
    }

    /**
     * With no stored user array, resets lastusername to "" and returns null. Otherwise it takes
     * the entry named by lastusername or falls back to the first stored entry, and returns it only
     * if it has a keystore. A parse error also yields null.
     */
    public static JSONObject getLastUserInfo(Context context) {
        JSONObject usernameJson = null;
        try {
            String usernames = ConfigStore.getString(context, "username", null);
            if (TextUtils.isEmpty(usernames)) {
                ConfigStore.putString(context, "lastusername", "");
            } else {
                String lastUserName = ConfigStore.getString(context, "lastusername", null);
                if (!TextUtils.isEmpty(lastUserName)) {
                    usernameJson = findUserByUsername(context, lastUserName);
                }

                if (usernameJson == null) {
                    JSONArray array = new JSONArray(usernames);
                    usernameJson = array.getJSONObject(0);
                }

                // The first-entry fallback has not been checked yet, so this test matters there,
                // and it may remove that entry from storage.
                if (hasValidBtid(context, usernameJson)) {
                    return usernameJson;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the simId of the first entry whose username or passid equals the name, with 0 when
     * that entry lacks simId. Returns -1 for an empty name, no stored array, no match or a parse
     * error. No keystore check is made here.
     */
    public static int getSimIdForUser(Context context, String uName) {
        int ret = -1;
        if (TextUtils.isEmpty(uName)) {
            return ret;
        }

        try {
            String userNames = ConfigStore.getString(context, "username", null);
            if (!TextUtils.isEmpty(userNames)) {
                JSONArray array = new JSONArray(userNames);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject usernameJson = array.getJSONObject(i);
                    String userName = usernameJson.optString("username");
                    String passid = usernameJson.optString("passid");

                    if (uName.equals(userName) || uName.equals(passid)) {
                        return usernameJson.optInt("simId", 0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the first entry whose username matches exactly and passes hasValidBtid. A match
     * without a keystore is removed from storage by that check, and the scan goes on over the
     * array parsed before the removal. Null when nothing matches.
     */
    public static JSONObject findUserByUsername(Context context, String username) {
        try {
            String userNames = ConfigStore.getString(context, "username", null);
            if (!TextUtils.isEmpty(userNames)) {
                JSONArray array = new JSONArray(userNames);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject usernameJson = array.getJSONObject(i);
                    if (usernameJson.optString("username").equals(username)
                            && hasValidBtid(context, usernameJson)) {
                        return usernameJson;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Among entries with this simId (a missing simId reads as 0 here) that have a keystore, the
     * first with an empty or 11-character non-"@" name is returned; otherwise the last
     * keystore-backed match, or null.
     */
    public static JSONObject findUserBySimId(Context context, int simId) {
        JSONObject  val = null;
        try {
            String userNames = ConfigStore.getString(context, "username", null);
            if (!TextUtils.isEmpty(userNames)) {
                JSONArray array = new JSONArray(userNames);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject usernameJson = array.getJSONObject(i);
                    if (simId != usernameJson.optInt("simId")) {
                        continue;
                    }

                    if (hasValidBtid(context, usernameJson)) {
                        val = usernameJson;
                        String username = usernameJson.optString("username");
                        if (TextUtils.isEmpty(username)) {
                            return usernameJson;
                        }

                        if (!username.contains("@") && username.length() == 11) {
                            return usernameJson;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * Null-tolerant: each comparison calls equals on the constant, so null gives false.
     */
    public static boolean isWapLikeType(String wapType) {
        return "GBA".equals(wapType) || "HS".equals(wapType) || "WP".equals(wapType)
                || "CT_WP".equals(wapType) || "CU_WP".equals(wapType);
    }

    public static boolean isWpType(String wapType) {
        return "WP".equals(wapType) || "CT_WP".equals(wapType) || "CU_WP".equals(wapType);
    }

    /**
     * loginType must be non-null, since equals is called on it. Eight codes qualify; any other
     * code makes the lock methods no-ops.
     */
    public static boolean isAuthnLockType(String loginType) {
        return loginType.equals("WP") || loginType.equals("HS") || loginType.equals("UP")
                || loginType.equals("DUP")|| loginType.equals("GBA") || loginType.equals("UPD_KS")
                || loginType.equals("CU_WP") || loginType.equals("CT_WP");
    }

    /**
     * Affects only later getNetworkType calls in this process; nothing is persisted.
     */
    public static void disableGba() {
        Logger.info("disable gba!");
        gbaEnabled = false;
    }

    /**
     * Besides setting the flag, reinitialises GbaHelper so a following availability check can
     * succeed.
     */
    public static void enableGba(Context context) {
        Logger.info("enable gba!");
        gbaEnabled = true;
        GbaHelper.init(context);
    }

    /**
     * Updates the entry whose username equals loginName or appends a new one, then, for a
     * master-phone login, clears the master flag on other entries that do not look like phone
     * numbers. A JSONException aborts the remaining steps, but writes already made stay.
     */
    public static void updateUserInfo(Context context, String loginName, String pid,
                                      boolean isMasterPhone, int curSimId, String loginType) {
        try {
            String usernameJsonString = ConfigStore.getString(context, "username", null);
            JSONArray usernameArray;
            JSONObject usernameJson;
            int i;
            if (!TextUtils.isEmpty(usernameJsonString)) {
                usernameArray = new JSONArray(usernameJsonString);
                Logger.debug("BEFORE UPDATE USER INFO: " + usernameArray.toString());

                for (i = 0; i < usernameArray.length(); i++) {
                    usernameJson = usernameArray.getJSONObject(i);

                    if (!loginName.equals(usernameJson.optString("username"))) {
                        continue;
                    }

                    // getBoolean and getInt throw when the field is absent, so an existing entry
                    // lacking isMasterPhone or simId aborts the whole update before anything is
                    // written.
                    boolean wasMasterPhone = usernameJson.getBoolean("isMasterPhone");
                    boolean canUseForAutologin = usernameJson.optBoolean("canbeuseforautologin");
                    int oldSimId = usernameJson.getInt("simId");

                    // Auto-login stays true only when the entry was master or auto-login, this
                    // login is not master, and the old simId is 0 or more. Example: a master entry
                    // on sim 0 logging in as non-master keeps simId 0; a master login sets the
                    // flag false and takes curSimId.
                    if ((wasMasterPhone || canUseForAutologin) && !isMasterPhone && (oldSimId >= 0)) {
                        canUseForAutologin = true;
                    } else {
                        canUseForAutologin = false;
                    }

                    usernameJson.put("username", loginName);
                    usernameJson.put("passid", pid);
                    usernameJson.put("isMasterPhone", isMasterPhone);
                    if (!canUseForAutologin) {
                        usernameJson.put("simId", curSimId);
                    }
                    usernameJson.put("logintype", loginType);
                    usernameJson.put("canbeuseforautologin", canUseForAutologin);
                    break;
                }

                // i equals the length only when the loop finished without a break, meaning no
                // entry matched; the new entry has no auto-login field, which optBoolean later
                // reads as false.
                if (i >= usernameArray.length()) {
                    usernameJson = new JSONObject();
                    usernameJson.put("username", loginName);
                    usernameJson.put("passid", pid);
                    usernameJson.put("isMasterPhone", isMasterPhone);
                    usernameJson.put("simId", curSimId);
                    usernameJson.put("logintype", loginType);
                    usernameArray.put(usernameJson);

                    Logger.debug("AFTER INSERT USER INFO: " + usernameArray.toString());
                }

                Logger.debug("AFTER UPDATE USER INFO: " + usernameArray.toString());
                ConfigStore.putString(context, "username", usernameArray.toString());
            } else {
                usernameJson = new JSONObject();
                usernameJson.put("username", loginName);
                usernameJson.put("passid", pid);
                usernameJson.put("isMasterPhone", isMasterPhone);
                usernameJson.put("simId", curSimId);
                usernameJson.put("logintype", loginType);
                usernameArray = new JSONArray();
                usernameArray.put(usernameJson);

                Logger.debug("AFTER UPDATE USER INFO: " + usernameArray.toString());
                ConfigStore.putString(context, "username", usernameArray.toString());
            }

            // Reads back the array just written so this pass sees the updated or inserted entry.
            if (isMasterPhone) {
                String userNames = ConfigStore.getString(context, "username", null);
                JSONArray array = null;
                if (!TextUtils.isEmpty(userNames)) {
                    array = new JSONArray(userNames);
                }

                if (array != null && array.length() > 0) {
                    for (i = 0; i < array.length(); i++) {
                        usernameJson = array.getJSONObject(i);
                        String userName = usernameJson.optString("username");

                        if (loginName.equals(userName)) {
                            continue;
                        }

                        // Only phone-number users other than the current one keep the master flag.
                        if (userName.contains("@") || userName.length() != 11) {
                            usernameJson.put("isMasterPhone", false);
                        }
                    }
                }

                if (array == null) {
                    array = new JSONArray();
                }

                ConfigStore.putString(context, "username", array.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two passes. User entries whose username equals msisdn or email but carry another passid are
     * blanked in place (empty names, not master, simId -1) rather than removed. Then the "userids"
     * record with this passid is updated or appended, and msisdn and email are cleared from other
     * records. passid must be non-null once any entry or record is compared.
     */
    public static void updateUserIds(Context context, String passid, String msisdn, String email,
                                     String operator, String openid) {
        try {
            String userNames = ConfigStore.getString(context, "username", null);
            if (!TextUtils.isEmpty(userNames)) {
                JSONArray array = new JSONArray(userNames);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject usernameJson = array.getJSONObject(i);
                    String userName = usernameJson.optString("username");

                    if (!TextUtils.isEmpty(userName)) {
                        if ((userName.equals(msisdn) || userName.equals(email))
                            && !passid.equals(usernameJson.optString("passid"))) {

                            Logger.debug("cache user info found, cleaning...");

                            usernameJson.put("passid", "");
                            usernameJson.put("username", "");
                            usernameJson.put("isMasterPhone", false);
                            usernameJson.put("simId", -1);
                        }
                    }
                }

                ConfigStore.putString(context, "username", array.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray userids = getUserIdsCache(context);
        boolean insertNew = true;

        for (int i = 0; i < userids.length(); i++) {
            try {
                JSONObject record = (JSONObject) userids.get(i);

                // getString throws for a record missing the field; the catch skips the rest of
                // that record, so a record without msisdn also skips its email check.
                if (passid.equals(record.getString("passid"))) {
                    record.put("msisdn", msisdn);
                    record.put("email", email);
                    record.put("operator", operator);
                    record.put("openid", openid);
                    insertNew = false;

                    Logger.debug("userids cache found, updating...");
                } else {
                    if (!TextUtils.isEmpty(msisdn) && msisdn.equals(record.getString("msisdn"))) {
                        Logger.debug("cache msisdn found, cleaning...");
                        record.put("msisdn", "");
                    }
                    if (!TextUtils.isEmpty(email) && email.equals(record.getString("email"))) {
                        Logger.debug("cache email found, cleaning...");
                        record.put("email", "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (insertNew) {
            Logger.debug("userids cache not found, insert a new one");

            JSONObject newRecord = new JSONObject();
            try {
                newRecord.put("passid", passid);
                newRecord.put("msisdn", msisdn);
                newRecord.put("email", email);
                newRecord.put("operator", operator);
                newRecord.put("openid", openid);
            } catch (JSONException e) {
                // Returning here skips the final write, so the in-memory record updates from the
                // loop above are discarded too.
                e.printStackTrace();
                return;
            }

            userids.put(newRecord);
        }

        ConfigStore.putString(context, "userids", userids.toString());
    }

    /**
     * Writes "btid______sqn" under the keys for passid and uname at curSimId. When the SIM is
     * judged the master one, it also writes the simId -1 keys; for named users these are the same
     * keys, for an empty name the unsuffixed auto-login key.
     */
    public static void updateBtid(Context context, String uname, String passid,
                                  String btid, long sqn, int curSimId) {
        // Passid comes from the argument, then getPassid, then the name itself; when both are
        // empty every write goes to the auto-login key.
        if (TextUtils.isEmpty(passid)) {
            passid = getPassid(context, uname);
        }
        // A named user whose passid is unknown is kept under its name, not the auto-login key.
        if (TextUtils.isEmpty(passid)) {
            passid = uname;
        }

        // Stored value format: btid + "______" + sqn
        Logger.debug("update btid sqn : " + btid + "______" + sqn);
        ConfigStore.putString(context, buildBtidKey(passid, curSimId), btid + "______" + sqn);
        ConfigStore.putString(context, buildBtidKey(uname, curSimId), btid + "______" + sqn);

        boolean isMasterSim = false;
        String imsiList = GbaProxyManager.getImsiList(context);
        // No IMSI list or a negative slot means not master; slot 0 or a single IMSI means master.
        // With several IMSIs and a non-zero slot, if one of the first two is mobile and non-mobile
        // wap is off, the SIM is master; otherwise only when the default IMSI equals that slot's
        // entry.
        if (!TextUtils.isEmpty(imsiList) && curSimId >= 0) {
            if (curSimId != 0 && imsiList.contains(",")) {
                String[] imsis = imsiList.split(",");

                if (SdkConstants.supportNonCmccWap ||
                        (!OperatorUtils.isMobileImsi(imsis[0])
                         && !OperatorUtils.isMobileImsi(imsis[1]))) {
                    String defaultImsi = GbaProxyManager.getDefaultImsi(context);
                    // curSimId is treated as 1-based within the comma list. curSimId 2 compares
                    // with imsis[1].
                    if (!TextUtils.isEmpty(defaultImsi) && defaultImsi.equals(imsis[curSimId - 1])) {
                        isMasterSim = true;
                    } else {
                        isMasterSim = false;
                    }
                } else {
                    isMasterSim = true;
                }
            } else {
                isMasterSim = true;
            }
        } else {
            isMasterSim = false;
        }

        if (isMasterSim) {
            ConfigStore.putString(context, buildBtidKey(uname, -1), btid + "______" + sqn);
            ConfigStore.putString(context, buildBtidKey(passid, -1), btid + "______" + sqn);
        }
    }

    /**
     * The lock is the value under "authnLock" + uname holding the owner's package name. Types
     * outside isAuthnLockType return true without touching the store. If this package already
     * holds it, returns false so the caller will not release it. Otherwise it polls each second
     * while another owner holds it, then writes its own name and returns true, even after waiting
     * in vain.
     */
    public synchronized static boolean tryGetAuthnLock(Context context, String cachedLoginType,
                                                       String uname) {
        if (isAuthnLockType(cachedLoginType)) {
            String authnLock = ConfigStore.getString(context, "authnLock" + uname, "");
            if (TextUtils.isEmpty(authnLock) || !authnLock.equals(context.getPackageName())) {
                // Counting from 1 and breaking once above 20 allows at most 20 one-second sleeps,
                // about twenty seconds, before the lock is taken anyway.
                int loopCount = 1;
                while (!TextUtils.isEmpty(authnLock)) {
                    if (loopCount > 20) {
                        break;
                    }

                    loopCount = loopCount+1;
                    Logger.info("get authn lock failed..., count: " + loopCount);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    authnLock = ConfigStore.getString(context, "authnLock" + uname, "");
                }

                if (!TextUtils.isEmpty(authnLock)) {
                    Logger.warn("waiting for authn lock failed, force authn starting...");
                } else {
                    Logger.debug("getting authn lock success...");
                }
                ConfigStore.putString(context, "authnLock" + uname, context.getPackageName());
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the value without checking the owner, so callers should release only after
     * tryGetAuthnLock returned true.
     */
    public synchronized static void releaseAuthnLock(Context context, String cachedLoginType,
                                                     String uname) {
        Logger.debug("relaseAuthnLock called, authnType: " + cachedLoginType);
        if (isAuthnLockType(cachedLoginType)) {
            Logger.debug("release authn lock");
            ConfigStore.putString(context, "authnLock" + uname, "");
        }
    }

    /**
     * A non-empty name ignores simId. Example: ("1234", 2) gives "BTID_1234"; (null, 1) gives the
     * auto-login key plus "_simId_1"; (null, -1) gives the auto-login key alone.
     */
    private static String buildBtidKey(String uname, int simId) {
        String ret;
        if (TextUtils.isEmpty(uname)) {
            ret = "BTID_" + "auto______login______accout______btid______key";

            if (simId >= 0) {
                ret = ret + "_simId_" + simId;
            }
        } else {
            ret = "BTID_" + uname;
        }
        return ret;
    }

    /**
     * True only for network type 4, and then when non-mobile wap is supported or the current IMSI
     * is mobile.
     */
    public static boolean isWapAvailable(Context context) {
        boolean isWapAvailable = false;
        int type = GbaProxyManager.getNetworkType(context);
        if (4 == type) {
            if (SdkConstants.supportNonCmccWap) {
                isWapAvailable = true;
            } else {
                OperatorUtils operatorUtils = new OperatorUtils(context);
                if (operatorUtils.isCurrentImsiMobile()) {
                    isWapAvailable = true;
                }
            }
        }
        return isWapAvailable;
    }

    /**
     * Same operator test as isWapAvailable but for the opposite network condition: any type other
     * than 4, with mobile data enabled.
     */
    public static boolean isNonGbaWapAvailable(Context context) {
        boolean isWapAvailable = false;
        int type = GbaProxyManager.getNetworkType(context);
        if (4 != type && GbaProxyManager.isMobileDataEnabled(context)) {
            if (SdkConstants.supportNonCmccWap) {
                isWapAvailable = true;
            } else {
                OperatorUtils operatorUtils = new OperatorUtils(context);
                if (operatorUtils.isCurrentImsiMobile()) {
                    isWapAvailable = true;
                }
            }
        }
        return isWapAvailable;
    }

    /**
     * Null also counts as not manual.
     */
    public static boolean isNotManualType(String loginType) {
        return !"mannal".equals(loginType);
    }

    /**
     * Rewrites stored btid strings with a new sequence number while keeping the btid, which comes
     * from the native token or the stored string. A user present in the valid cache also gets the
     * auto-login key rewritten. Finally the raw counter is stored under the passid and name keys
     * that getBestSqn and getNextSqn read.
     */
    public static void updateSqn(Context context, String pName, long curSqn) {
        int curSimId = getSimIdForUser(context, pName);
        String nativeBtid = KeyHandlerNative.getDecodedToken(context, pName);
        Logger.debug("native btid for update btidsqn: " + nativeBtid);

        if (hasUserInCache(context, pName)) {
            if (TextUtils.isEmpty(nativeBtid)) {
                // With no names, readBtid resolves to the auto-login key for curSimId.
                nativeBtid = readBtid(context, null, null, curSimId);
            }
            updateBtid(context, null, null, nativeBtid, curSqn, curSimId);
        }

        if (TextUtils.isEmpty(nativeBtid)) {
            nativeBtid = readBtid(context, pName, null, curSimId);
        }
        updateBtid(context, pName, null, nativeBtid, curSqn, curSimId);

        ConfigStore.putLong(context, getPassid(context, pName), curSqn);
        ConfigStore.putLong(context, pName, curSqn);
    }

    /**
     * Returns the text after the last "______" as a string, or null. Example: "abc______42" gives
     * "42".
     */
    public static String readSqn(Context context, String uname, String passid, int curSimId) {
        String sqn = readCachedBtid(context, uname, passid, curSimId);

        Logger.debug("read sqn, uname " + uname + ", passid " + passid + ", " + sqn);
        // lastIndexOf must be above 0, so a value that starts with the separator, or has none,
        // gives null.
        if (sqn != null && sqn.lastIndexOf("______") > 0) {
            sqn = sqn.substring(sqn.lastIndexOf("______") + 6);
        } else {
            sqn = null;
        }
        return sqn;
    }

    /**
     * Returns the text before the last separator, so separators inside the btid survive. Example:
     * "abc______42" gives "abc".
     */
    public static String readBtid(Context context, String uname, String passid, int curSimId) {
        String btid = readCachedBtid(context, uname, passid, curSimId);

        Logger.debug("read btid, uname " + uname + ", passid " + passid + ", " + btid);
        if (btid != null && btid.lastIndexOf("______") > 0) {
            btid = btid.substring(0, btid.lastIndexOf("______"));
        } else {
            btid = null;
        }

        return btid;
    }

    /**
     * Resolves passid from the username when missing; a named user with no passid gets null.
     * Lookup order is the passid key, the username key, then, for slot 0 with no passid, the
     * unsuffixed auto-login key. With both names empty, the first lookup uses the sim-suffixed
     * auto-login key.
     */
    private static String readCachedBtid(Context context, String username, String passid,
                                         int simId) {
        if (TextUtils.isEmpty(passid)) {
            passid = getPassid(context, username);
        }

        String btid = null;
        if (TextUtils.isEmpty(passid) && !TextUtils.isEmpty(username)) {
            return null;
        }

        btid = ConfigStore.getString(context, buildBtidKey(passid, simId), null);

        if (TextUtils.isEmpty(btid)) {
            btid = ConfigStore.getString(context, buildBtidKey(username, simId), null);
        }
        if (TextUtils.isEmpty(btid) && simId == 0 && TextUtils.isEmpty(passid)) {
            btid = ConfigStore.getString(context, buildBtidKey(null, -1), null);
            if (TextUtils.isEmpty(btid)) {
                btid = ConfigStore.getString(context, buildBtidKey(null, -1), null);
            }
        }

        return btid;
    }

    /**
     * Under GBA locks for both names, obtains the passid and username counters through
     * ConfigStore.updateXmlValue, with -1 for missing values, and selects one as getBestSqn does.
     * Returns -1 when the selection is -1, and passidSqn + 1 only when a correction value confirms
     * it. In every other case it returns Long.MAX_VALUE, logged as needing correction.
     */
    public synchronized static long getNextSqn(Context context, String uname) {
        String passid = getPassid(context, uname);
        boolean isUsernameLocked = tryGetAuthnLock(context, "GBA", uname);
        boolean isPassidLocked = tryGetAuthnLock(context, "GBA", passid);

        DataSign dataSign = new DataSign();
        String passidSqnString = null;
        String usernameSqnString = null;
        long passidSqn = -1;
        long usernameSqn = -1;
        try {
            passidSqnString = ConfigStore.updateXmlValue(context, passid, dataSign);
            usernameSqnString = ConfigStore.updateXmlValue(context, uname, dataSign);
            if (!TextUtils.isEmpty(passidSqnString)) {
                passidSqn = Long.valueOf(passidSqnString);
            }
            if (!TextUtils.isEmpty(usernameSqnString)) {
                usernameSqn = Long.valueOf(usernameSqnString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isUsernameLocked) {
            releaseAuthnLock(context, "GBA", uname);
        }
        if (isPassidLocked) {
            releaseAuthnLock(context, "GBA", passid);
        }

        Logger.debug("passidSQN: " + passidSqn + ", usernameSQN: " + usernameSqn);

        long nextSqn;
        if (passidSqn > 1000 && (usernameSqn <= passidSqn || usernameSqn - passidSqn >= 5000)) {
            nextSqn = passidSqn;
        } else {
            nextSqn = usernameSqn;
        }

        boolean doSqnCorrect = false;

        if (nextSqn != -1) {
            long sqnForCorrect = -1l;
            if (!TextUtils.isEmpty(passid) && passidSqn >= 1000) {
                if (!TextUtils.isEmpty(passid)) {
                    // The passid is resolved again; it maps only if it equals a keystore-backed
                    // entry's username or a record's passid, msisdn or email.
                    String mappedPassid = getPassid(context, passid);
                    if (!TextUtils.isEmpty(mappedPassid)) {
                        sqnForCorrect = ConfigStore.getLong(context, "SQN_FOR_CORRECT_" + mappedPassid, -1);
                    } else {
                        sqnForCorrect = -1l;
                    }
                } else {
                    sqnForCorrect = -1l;
                }

                Logger.debug("sqn for correct: " + sqnForCorrect);

                if (sqnForCorrect >= 1000) {
                    // Both values are at least 1000, so each has four or more digits and substring
                    // cannot throw. Example: passidSqn 12345678 with correction value 12349999
                    // share "1234" and give 12345679; 99990000 gives Long.MAX_VALUE.
                    String passidSqnPrefix = String.valueOf(passidSqn).substring(0, 4);
                    String sqnForCorrectPrefix = String.valueOf(sqnForCorrect).substring(0, 4);

                    if (passidSqnPrefix.equals(sqnForCorrectPrefix)) {
                        doSqnCorrect = true;
                    } else {
                        doSqnCorrect = false;
                    }
                }
            }

            if (!doSqnCorrect) {
                Logger.warn("SQN need correct...");
                nextSqn = Long.MAX_VALUE;
            } else {
                nextSqn = passidSqn + 1;
            }
        }
        return nextSqn;
    }

    /**
     * Returns null when no user array is stored, which callers test, and an empty array on a parse
     * error or when nothing qualifies. Only entries flagged master or auto-login are checked for a
     * keystore, and failing ones are pruned from storage.
     */
    private static JSONArray getValidUsers(Context context) {
        JSONArray rv = new JSONArray();
        try {
            JSONObject usernameJson;
            String usernameJsonString = ConfigStore.getString(context, "username", null);
            if (TextUtils.isEmpty(usernameJsonString)) {
                return null;
            }

            JSONArray array = new JSONArray(usernameJsonString);
            for (int i = 0; i < array.length(); i++) {
                usernameJson = array.getJSONObject(i);
                if (usernameJson.optBoolean("isMasterPhone", false)
                        || usernameJson.optBoolean("canbeuseforautologin", false)) {
                    if (hasValidBtid(context, usernameJson)) {
                        rv.put(usernameJson);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Never null: a missing or unparseable value yields an empty array.
     */
    private static JSONArray getUserIdsCache(Context context) {
        JSONArray userids = new JSONArray();

        String useridsJson = ConfigStore.getString(context, "userids", "");
        Logger.debug("USERIDS " + useridsJson);

        if (!TextUtils.isEmpty(useridsJson)) {
            try {
                userids = new JSONArray(useridsJson);
            } catch (JSONException e) {
                e.printStackTrace();
                userids = new JSONArray();
            }
        }

        return userids;
    }

    /**
     * Removes entries with this passid and picks one name whose counters and keystores are reset.
     * If the removed name is empty or equals lastusername, the stored lastusername is cleared and
     * the old last user is reset. Otherwise the removed name is reset and lastusername is kept.
     * With an empty passid, only the stored last user is reset.
     */
    public static void removeUserFromCache(Context context, String passid) {
        String lastUsername = ConfigStore.getString(context, "lastusername", "");
        if (!TextUtils.isEmpty(passid)) {
            String tempUsername = removeUserByPassid(context, passid);
            if (TextUtils.isEmpty(tempUsername) || tempUsername.equals(lastUsername)) {
                ConfigStore.putString(context, "lastusername", "");
            } else {
                lastUsername = tempUsername;
            }
        }

        if (!TextUtils.isEmpty(lastUsername)) {
            AuthCache.updateSqn(context, lastUsername, 0);
            KeyHandlerNative.deleteKeystores(context, lastUsername);
        }
    }

    /**
     * The raw substring check avoids parsing when the passid cannot occur. Entries whose passid
     * equals it exactly are dropped, and the username of the last one dropped is returned. An
     * emptied array is stored as "" so readers see no users. A substring hit with no exact match
     * rewrites the array unchanged.
     */
    private static String removeUserByPassid(Context context, String passid) {
        String username = null;
        try {
            String usernameJsonString = ConfigStore.getString(context, "username", null);
            if (!TextUtils.isEmpty(usernameJsonString)) {
                if (usernameJsonString.indexOf(passid) != -1) {
                    JSONArray newUsernames = new JSONArray();
                    JSONArray usernames = new JSONArray(usernameJsonString);

                    for (int i = 0; i < usernames.length(); i++) {
                        JSONObject oneUsername = usernames.getJSONObject(i);
                        String tempPassid = oneUsername.optString("passid");
                        if (passid.equals(tempPassid)) {
                            username = oneUsername.optString("username");
                        } else {
                            newUsernames.put(oneUsername);
                        }
                    }

                    String newUsernameString = "";
                    if (newUsernames.length() > 0) {
                        newUsernameString = newUsernames.toString();
                    }

                    ConfigStore.putString(context, "username", newUsernameString);
                    Logger.info(newUsernameString);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return username;
    }

    /**
     * True when KeyHandlerNative finds a keystore name for the passid or the username. Otherwise
     * removes stored entries with this passid; with an empty passid, indexOf("") is 0, so every
     * entry whose passid is missing or empty is removed. Callers looping over an already parsed
     * array keep iterating their copy.
     */
    private static boolean hasValidBtid(Context context, JSONObject json) {
        if (json != null) {
            String pid = json.optString("passid");
            String uName = json.optString("username");

            if ((!TextUtils.isEmpty(pid) && KeyHandlerNative.findKsName(context, pid) != null) ||
                (!TextUtils.isEmpty(uName) && KeyHandlerNative.findKsName(context, uName) != null)) {
                return true;
            }
            removeUserByPassid(context, json.optString("passid"));
        }

        return false;
    }
}
