/*
 * Runs one worker thread that takes queued login and account requests, each a Bundle with a
 * callback, and carries them out one at a time by their "commandid". Callers enqueue with
 * addPacket or addSimplePacket and start the loop with startProcess. run copies each packet into
 * the shared fields params, bundle, callback, ipcCallback and simpleCallback, which every handler
 * then reads. Handlers either answer at once through resultSender or start an asynchronous task
 * whose callback answers later. run sets busy before each command and waits for it to be false
 * again before taking the next packet. Token requests first try a cached key through
 * refreshKsToken and fall back to LoginChannelHandler to pick a login channel.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkConstants;
import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.BusinessTypeTask;
import com.cmcc.sso.auth.ChangePasswordTask;
import com.cmcc.sso.auth.CleanSsoTask;
import com.cmcc.sso.auth.DataSmsTask;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.KeyUpdateAuth;
import com.cmcc.sso.auth.PasswordLoginTask;
import com.cmcc.sso.auth.QueryTask;
import com.cmcc.sso.auth.ReauthAuth;
import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.auth.SecCodeTask;
import com.cmcc.sso.auth.SmsValidateTask;
import com.cmcc.sso.auth.UpdateManager;
import com.cmcc.sso.auth.ValidCodeLoginTask;
import com.cmcc.sso.auth.ValidCodeSmsTask;
import com.cmcc.sso.auth.VerificationCodeAuth;
import com.cmcc.sso.auth.VersionQueryTask;
import com.cmcc.sso.auth.WapAuth;
import com.cmcc.sso.auth.WapNetworkAuth;
import com.cmcc.sso.authn.AuthnHelperCore;
import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.authn.ResultHolder;
import com.cmcc.sso.sdk.auth.AuthnConstants;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.service.SsoServiceDao;
import com.cmcc.sso.utils.Base64Utils;
import com.cmcc.sso.utils.ConfigStore;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.OperatorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessThread extends ContextThread implements SsoServiceDao {
	/**
	 * Static, so shared by every BusinessThread; procDataSmsForSelect removes the Bundle stored
	 * under a "randomsso" key as it reads it, so each key serves one request.
	 */
	private static final HashMap bundleMap = new HashMap();
	/**
	 * Bounded to 30 packets; when it is full, addPacket blocks the caller in put until run takes
	 * one.
	 */
	private final BlockingQueue packetQueue;
	/**
	 * Checked only at the top of the run loop, so cancelThread takes effect after the current
	 * packet, or after the next packet arrives if the thread is waiting in take.
	 */
	private boolean running;
	/**
	 * Set to true by run when a command or the authn cache starts; run sleeps while it is true, so
	 * only one request is handled at a time.
	 */
	boolean busy;
	IPCCallback ipcCallback;
	SimpleQuickHttpRequest.Callback simpleCallback;
	/**
	 * The current packet's Bundle; params and bundle are assigned together by run and
	 * procDataSmsForSelect. Handlers read their inputs here, and some write back into it
	 * (logintype, issipapp, simno, cacheTokenBundle, updateKsRequest, the SIM info reply).
	 */
	Bundle params;
	Bundle bundle;
	/**
	 * callback and ipcCallback are both assigned the IPC callback of each packet.
	 */
	IPCCallback callback;
	/**
	 * Created only by the Context constructor; every handler in this class replies through it.
	 */
	LoginCoordinator resultSender;



	public BusinessThread() {
		packetQueue = new LinkedBlockingQueue(30);
		running = true;
		busy = false;
		Logger.debug("default businessthread created...");
		Logger.debug(("reference ssoservice in AuthnHelperCore: " + com.cmcc.sso.service.SsoServiceDao.class.getCanonicalName()));
	}

	public BusinessThread(Context ctx) {
		super(ctx);
		packetQueue = new LinkedBlockingQueue(30);
		running = true;
		busy = false;
		resultSender = new LoginCoordinator(context, this);
		Logger.debug("businessthread created...");
		Logger.debug(("reference ssoservice in AuthnHelperCore: " + com.cmcc.sso.service.SsoServiceDao.class.getCanonicalName()));
	}

	/**
	 * Handles token requests for ordinary apps. With a username it uses that user's cached key;
	 * without one it uses the default user from findDefaultLoginInfo and, for manual login types,
	 * the last user. A usable cached token is answered with onLoginSuccess. The "updateKsResult"
	 * marker means a key update has taken over the reply, so the method returns silently. Every
	 * other path ends by asking LoginChannelHandler for a channel, with appInfo[0] and appInfo[1]
	 * passed on.
	 */
	private void dispatchToken(String appInfo[], String username) 
	{
		JSONObject result;
		long sqn;
		if (!TextUtils.isEmpty(username))
		{
			result = AuthCache.findUserByUsername(context, username);
			sqn = AuthCache.getNextSqn(context, username);
			// A cached entry is used only when it exists and its next sequence number is above
			// 1000; otherwise the else branch checks for a different default user.
			if (result != null && sqn > 1000L)
			{
				String loginType = result.optString("logintype");
				String btid = refreshKsToken(context, username, appInfo[0], sqn,"1", loginType);
				// The marker means KeyUpdateAuth is running and its LoginResultHandler will reply,
				// so nothing more is sent here.
				if ("updateKsResult".equals(btid))
					return;
				// A null or empty token falls through to channel selection with the requested
				// username.
				if (!TextUtils.isEmpty(btid))
				{
					AuthCache.setLastUsername(context, username);
					int simIdInt = result.optInt("simId");
					// Sim ids other than 0, 1 or 2 are reported as -1.
					if (simIdInt != 1 && simIdInt != 2 && simIdInt != 0)
					{
						simIdInt = -1;
					}
					resultSender.onLoginSuccess(username, null, result.optString("passid"), btid, simIdInt, null, null);
					return;
				}
			} else
			{
				// Reached when the user is not cached or its sequence number is 1000 or lower. If
				// a default user with another name exists, the request ends: login types
				// containing "mannal" get onAutoLoginFailed, all others code 102210. With no
				// default user, or one with the same name, the method goes on to channel
				// selection.
				JSONObject defaultUserInfo = AuthCache.getDefaultUserInfo(context);
				if (defaultUserInfo != null 
						&& !username.equals(defaultUserInfo.optString("username")))
				{
					if (params.getString("logintype").indexOf("mannal") != -1)
					{
						resultSender.onAutoLoginFailed(null);
						return;
					} else
					{
						resultSender.dispatchResultCode(102210);
						return;
					}
				}
			}
		} else
		{
			result = findDefaultLoginInfo();
			String defLoginType =  params.getString("logintype");
			if (result != null)
			{
				username = result.optString("username");
				String passid = result.optString("passid");
				String loginType = result.optString("logintype");
				sqn = AuthCache.getNextSqn(context, username);
				// The cached key is skipped only when the request asks for exactly "gba" but the
				// cached user logged in another way; e.g. request "gba" with cached "wap" skips
				// it, while a request of "wap" uses the cache whatever its type.
				if (!"gba".equals(defLoginType) || "gba".equals(loginType))
				{
					if (sqn > 1000L)
					{
						String btid = refreshKsToken(context, username, appInfo[0], sqn,"1", loginType);
						if ("updateKsResult".equals(btid))
							return;
						if (!TextUtils.isEmpty(btid))
						{
							AuthCache.setLastUsername(context, username);
							int simId = result.optInt("simId");
							// Here a sim id other than 1 or 2 becomes 0, unlike the -1 used for a
							// named user.
							if (simId != 1 && simId != 2)
							{
								simId = 0;
							}
							int dataSimId = GbaProxyManager.getDataSimSlot(context);
							int simIdType = GbaProxyManager.getSimCardType(context, simId);
							int dataSimType = GbaProxyManager.getSimCardType(context, dataSimId);
							String keySuffix = LogUtils.formatToday();
							// Per-day counters: the key ends with LogUtils.formatToday(), and each
							// flag below can be true only while its count is 0, 1 or 2, so it
							// diverts a cached token at most three times per key.
							int cacheNotCmccButHasCmccImsiCount = GbaProxyManager.getIntPref(context, "cacheNotCmccButHasCmccImsiCount" + keySuffix, 0);
							int cacheTokenIsNotDefaultSimIdCount = GbaProxyManager.getIntPref(context, "cacheTokenIsNotDefaultSimIdCount" + keySuffix, 0);
							// notCmccButHasCmccImsi: the cached user's SIM has a card type other
							// than 1 while getMobileImsiSlot reports a slot of 0 or more.
							// notDefaultDataSim: the data SIM has type 1 but is not the cached
							// user's SIM, WAP is available and the request allows "wap".
							boolean notCmccButHasCmccImsi = simIdType != 1 && (new OperatorUtils(context)).getMobileImsiSlot() >= 0 && cacheNotCmccButHasCmccImsiCount < 3;
							boolean notDefaultDataSim = dataSimType == 1 && dataSimId != simId && AuthCache.isWapAvailable(context) && defLoginType.contains("wap") && cacheTokenIsNotDefaultSimIdCount < 3;
							// With neither flag set, the cached token is answered at once.
							if (!notCmccButHasCmccImsi && !notDefaultDataSim)
							{
								resultSender.onLoginSuccess(username, null, passid, btid, simId, null, null);
								return;
							}
							if (notDefaultDataSim)
							{
								GbaProxyManager.saveIntPref(context, "cacheTokenIsNotDefaultSimIdCount" + keySuffix, cacheTokenIsNotDefaultSimIdCount + 1);
								Logger.debug("cache ks doesn't match default data sim id");
							}
							if (notCmccButHasCmccImsi)
							{
								GbaProxyManager.saveIntPref(context, "cacheNotCmccButHasCmccImsiCount" + keySuffix, cacheNotCmccButHasCmccImsiCount + 1);
								Logger.debug("cache ks is not cmcc but have cmcc imsi");
								// When the data SIM is not the slot from getMobileImsiSlot, WAP
								// login is removed from the request. Example:
								// "wapInWifi,wap,mannal" becomes ",wap,mannal", then ",,mannal",
								// then ",mannal"; "wap" alone becomes "", and a one-character
								// leftover such as "," is also cleared to "".
								if (dataSimId != (new OperatorUtils(context)).getMobileImsiSlot() && defLoginType.contains("wap"))
								{
									String newLoginType = defLoginType.replace("wapInWifi", "").replace("wap", "");
									if (newLoginType.length() > 0 && newLoginType.contains(",,"))
									{
										newLoginType = newLoginType.replace(",,", ",");
									}
									if (newLoginType.length() <= 1)
									{
										newLoginType = "";
									}
									params.remove("logintype");
									params.putString("logintype", newLoginType);
								}
							}
							// The cached token is kept under "cacheTokenBundle" in params and
							// username is cleared, so the cached result travels with the request
							// into channel selection, which is called without a username.
							Bundle newBundle = new Bundle();
							LoginCoordinator.fillLoginBundle(username, null, passid, btid, simId, null, null, newBundle);
							params.putBundle("cacheTokenBundle", newBundle);
							username = null;
						}
					}
				}
			}
			// Uses the login type as the request sent it, before any "wap" removal above. For
			// manual requests the last logged-in user replaces the username, and a usable token
			// from its key is answered without the SIM checks.
			if (defLoginType.indexOf("mannal") != -1)
			{
				JSONObject lastUserInfo = AuthCache.getLastUserInfo(context);
				if (lastUserInfo != null)
				{
					username = lastUserInfo.optString("username");
					String lastPassid = lastUserInfo.optString("passid");
					sqn = AuthCache.getNextSqn(context, username);
					if (sqn > 1000L)
					{
						String lastLoginType = lastUserInfo.optString("logintype");
						String lastKs = refreshKsToken(context, username, appInfo[0], sqn,"1", lastLoginType);
						if ("updateKsResult".equals(lastKs))
							return;
						if (!TextUtils.isEmpty(lastKs))
						{
							int lastSimId = lastUserInfo.optInt("simId");
							if (lastSimId != 1 && lastSimId != 2 && lastSimId != 0)
								lastSimId = -1;
							resultSender.onLoginSuccess(username, null, lastPassid, lastKs, lastSimId, null, null);
							return;
						}
					}
				}
			}
		}

		// Every case not answered above reaches here; username is then the requested one, the
		// default or last user's, or null.
		LoginChannelHandler loginChannelHandler = new LoginChannelHandler(context, this);
		String tokenId = loginChannelHandler.selectLoginChannel();
		loginChannelHandler.openLoginChannel(appInfo[0], appInfo[1], username, tokenId);
	}

	/**
	 * Returns true when the request has been answered or a key update has been started; false
	 * means the caller must try another channel.
	 */
	private boolean tryCachedLoginBySim(String appId, int simId)
	{
		JSONObject result = AuthCache.findUserBySimId(context, simId);
		if (result != null)
		{
			String username = result.optString("username");
			long sqn = AuthCache.getNextSqn(context, username);
			// Needs a non-empty username and a sequence number above 1000; a null or empty token
			// returns false so the caller moves on.
			if (!TextUtils.isEmpty(username) && sqn > 1000L)
			{
				String loginType = result.optString("logintype");
				String btid = refreshKsToken(context, username, appId, sqn,"1", loginType);
				if ("updateKsResult".equals(btid))
					return true;
				String passid = AuthCache.getPassid(context, username);
				if (!TextUtils.isEmpty(btid))
				{
					// For SIP requests (issipapp "2") the token goes to requestAuth with the
					// cached operator and openid; other requests become the last user and get
					// onLoginSuccess.
					if ("2".equals(params.getString("issipapp")))
					{
						String operator = AuthCache.getOperator(context, username);
						String openid = AuthCache.getOpenid(context, username);
						resultSender.requestAuth(username, passid, btid, simId, operator, openid);
					} else
					{
						AuthCache.setLastUsername(context, username);
						resultSender.onLoginSuccess(username, null, passid, btid, simId, null, null);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Blocks while 30 packets are waiting. If interrupted, the new packet is dropped and an
	 * unknown-error code is sent through resultSender.
	 */
	private void addPacket(AuthnHelperCore packet) 
	{
		try 
		{
			packetQueue.put(packet);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
		}
	}

	/**
	 * Checks for a saved authn result before any queued packet is taken. A cache with at least six
	 * parts, the first six all non-empty, is handed to an AuthnCacheThread and true is returned.
	 * Any other saved value is overwritten with "" under KS_AUTHN_RESULT_CACHE; e.g. five parts,
	 * or an empty parts[3], clears it and returns false.
	 */
	private synchronized boolean processAuthnCache() 
	{
		boolean started = false;
		String parts[] = LogUtils.loadAuthnCache(context);
		if (parts != null)
		{
			// The length check comes first; only a long enough cache has indexes 0 to 5 read.
			boolean valid = parts.length < 6 ? false : true;
			for (int i = 0; valid && i <= 5; i++)
			{
				if (!TextUtils.isEmpty(parts[i]))
					continue;
				valid = false;
				break;
			}

			if (valid)
			{
				new AuthnCacheThread(this, parts)
				.start();
				started = true;
			} else
			{
				ConfigStore.putString(context, "KS_AUTHN_RESULT_CACHE", "");
				Logger.warn("cache authn result is not valid");
			}
		} else
		{
			Logger.debug("authn cache is empty");
		}
		return started;
	}

	/**
	 * Chooses the cached user record for a request without a username.
	 */
	private JSONObject findDefaultLoginInfo() 
	{
		JSONObject defaultInfo = null;
		int dataSimId = GbaProxyManager.getDataSimSlot(context);
		int mobileImsiSlot = (new OperatorUtils(context)).getMobileImsiSlot();
		// A data SIM id is used only when getMobileImsiSlot returns 3, or a negative value while
		// non-CMCC SIMs are allowed. A result of 1 or 2 overrides it, and the default user is the
		// last fallback.
		if ((mobileImsiSlot == 3 || mobileImsiSlot < 0 && SdkConstants.allowNonCmcc) && dataSimId > 0)
		{
			defaultInfo = AuthCache.findUserBySimId(context, dataSimId);
		}
		if (mobileImsiSlot == 1 || mobileImsiSlot == 2)
			defaultInfo = AuthCache.findUserBySimId(context, mobileImsiSlot);
		if (defaultInfo == null)
			defaultInfo = AuthCache.getDefaultUserInfo(context);
		// A record whose sim id is not above 0 is refused when two SIMs are present; e.g. a
		// missing simId (read as -1) or 0 with a SIM count of 2 returns null.
		if (defaultInfo != null)
		{
			int simCount = GbaProxyManager.getSimCount(context);
			int lastSimId = defaultInfo.optInt("simId", -1);
			if (lastSimId <= 0 && simCount == 2)
				return null;
		}
		return defaultInfo;
	}

	/**
	 * Replies with the cached user list minus the entries whose "username" equals the request's.
	 * The substring test on the raw JSON only decides whether to parse; exact matching happens per
	 * entry. If nothing remains the reply carries "", and on a parse error the unfiltered list is
	 * sent. Old clients arrive with username set to "" by run, so they get the full list.
	 */
	private void logoutCurrentUser() 
	{
		String usernames = AuthCache.getUsernameJson(context);
		String username = params.getString("username");
		if (!TextUtils.isEmpty(usernames) && !TextUtils.isEmpty(username) && usernames.indexOf(username) != -1)
		{
			try 
			{
				JSONArray newJsonArray = new JSONArray();
				JSONArray jsonArray = new JSONArray(usernames);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject child = jsonArray.getJSONObject(i);
					if (!child.optString("username", "").equals(username))
						newJsonArray.put(child);
				}

				usernames = "";
				if (newJsonArray.length() > 0)
					usernames = newJsonArray.toString();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		resultSender.dispatchResult(AuthnConstants.CLIENT_CODE_SUCCESS, usernames, 0L);
	}

	/**
	 * Answers in the request Bundle itself. With no SIM only simCount 0, the result code and the
	 * platform SDK level are set. Otherwise each SIM is listed as JSON with simId, imsi, subId and
	 * an operator name from OperatorUtils' IMSI checks, or "NULL" for an empty or unmatched IMSI.
	 */
	private void querySimInfo()
	{
		Bundle bundle = params;
		List<ResultHolder> results = GbaProxyManager.getSimInfoList(context);
		if (results.size() <= 0)
		{
			bundle.putInt("simCount", 0);
			bundle.putInt("resultCode", AuthnConstants.CLIENT_CODE_SUCCESS);
			bundle.putInt("sdkVersion", android.os.Build.VERSION.SDK_INT);
			resultSender.deliverResult(bundle);
			return;
		}
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < results.size(); i++)
		{
			JSONObject tmpJsonObject = new JSONObject();
			try 
			{
				// A single SIM is numbered 0; with several, numbering starts at 1, e.g. two SIMs
				// give simId 1 and 2.
				int id = results.size() <= 1 ? i : i + 1;
				tmpJsonObject.put("simId", id);
				tmpJsonObject.put("imsi", results.get(i).getImsi());
				tmpJsonObject.put("subId", results.get(i).getSubId());
				String operator;
				String imsi = results.get(i).getImsi();
				if (TextUtils.isEmpty(imsi))
				{
					operator = "NULL";
				} else
				{
					OperatorUtils operatorUtils = new OperatorUtils(context);
					if (OperatorUtils.isMobileImsi(imsi))
						operator = "CMCC";
					else
					if (OperatorUtils.isUnicomImsi(imsi))
						operator = "CUCC";
					else
					if (OperatorUtils.isTelecomImsi(imsi))
						operator = "CTCC";
					else
						operator = "NULL";
				}
				tmpJsonObject.put("operator", operator);
			} 
			catch (JSONException e) 
			{
				// One failed put ends the whole request with an unknown-error code; no partial
				// list is sent.
				e.printStackTrace();
				resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
				return;
			}
			jsonArray.put(tmpJsonObject);
		}

		bundle.putInt("resultCode", AuthnConstants.CLIENT_CODE_SUCCESS);
		bundle.putInt("simCount", results.size());
		bundle.putInt("defaultDataSimId", GbaProxyManager.getDefaultSubIndex(context));
		bundle.putInt("sdkVersion", android.os.Build.VERSION.SDK_INT);
		bundle.putString("simInfo", jsonArray.toString());
		resultSender.deliverResult(bundle);
	}

	/**
	 * Returns a token from the cached key, null when no old btid exists, or the marker
	 * "updateKsResult" after starting a key update whose LoginResultHandler replies later. The
	 * passid is read only when isNotManualType accepts the login type. The native keystore is
	 * tried for the old btid first, then AuthCache by passid and sim id; if both are empty the
	 * user's cache entry is removed by passid and null returned.
	 */
	final String refreshKsToken(Context context, String username, String appId,
			long sqn, String isSipApp, String logintype) {
		String result = null;
		String passid =  null;
		if (AuthCache.isNotManualType(logintype))
		{
			passid = AuthCache.getPassid(this.context, username);
		}

		int simId = AuthCache.getSimIdForUser(this.context, username);
		String oldBtid = KeyHandlerNative.getDecodedToken(context, username);
		Logger.debug(("native btid for updating ks: " + oldBtid));
		if (TextUtils.isEmpty(oldBtid))
		{
			oldBtid = AuthCache.readBtid(this.context, null, passid, simId);
			Logger.debug(("old btid for updating ks: " + oldBtid));
			if (TextUtils.isEmpty(oldBtid))
			{
				AuthCache.removeUserFromCache(context, passid);
				return result;
			}
		}
		String defBtid =  AuthCache.getBtidForCorrect(this.context, username);
		// The cached key is used directly only when sqn is a real value, the old btid equals the
		// one AuthCache holds as correct, and the last key update was on the same day and month.
		if (sqn != Long.MAX_VALUE && oldBtid.equals(defBtid))
		{
			long updateKsTime = AuthCache.getLastUpdateKsTime(context, AuthCache.getPassid(context, username));
			Logger.debug(("last update ks time: " + updateKsTime));
			Logger.debug(("getToken for username: " + username));
			boolean flag = GbaProxyManager.isSameDayAndMonth("" + updateKsTime);
			if (flag)
			{
				String requestTraceId = params
						.getString("traceid");
				String traceIdToUse = !TextUtils.isEmpty(requestTraceId) ? requestTraceId
						: "00000000000000000000000000000000";
				Logger.debug("last new version check time is today, skip this...");
				return KeyHandlerNative.getToken(context, username,
						appId, sqn, traceIdToUse);
			}
		}
		if (sqn == Long.MAX_VALUE)
		{
			Logger
			.warn("SQN not valid, TRY updating KS...");
		}
		if (!oldBtid.equals(defBtid))
		{
			Logger
			.warn("BTID not valid, TRY updating KS...");
		}
		if (!AuthCache.isNotManualType(logintype))
		{
			params.putBoolean("updateKsRequest", true);
		}
		String appIdParam = this.params
		.getString("appid");
		String traceid = this.params
		.getString("traceid");
		// Long.MAX_VALUE marks an invalid sequence number; it always forces an update, with
		// getBestSqn supplying the value sent.
		long tsqn = sqn == Long.MAX_VALUE ? AuthCache
				.getBestSqn(this.context, username) : sqn;
	    KeyUpdateAuth updateKeyAuth = new KeyUpdateAuth(this.context,
						isSipApp, appIdParam, oldBtid, username,
						tsqn, traceid);

		// The update runs asynchronously; callers must return on the marker and not reply
		// themselves.
		updateKeyAuth.authenticate(new LoginResultHandler(this.context, appId, isSipApp,
				  username, logintype, this)); 

		return "updateKsResult";
	}

	/**
	 * Main get-token path. Apps whose appInfo[1] is not "2", and requests with issipapp "1", go to
	 * dispatchToken. Others take the SIP path: a cached key is refreshed with isSipApp "2", a
	 * usable token goes to requestAuth, and otherwise LoginChannelHandler picks a channel.
	 */
	final void startGetToken() 
	{
		JSONObject result;
		String btid;
		String passid;
		String username;
		int simId;
		long sqn;
		Logger.info("startGetToken start");
		String appId = params.getString("appid");
		String appInfo[] = GbaProxyManager.queryAppInfo(context, appId);
		if (appInfo == null)
		{
			Logger.info("appinfo is null.");
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
			return;
		}
		username = params.getString("username");
		Logger.debug("request username: " + username);
		// Example: "+8613800000000" becomes "13800000000"; the first three characters are removed.
		if (username != null && username.contains("+86"))
		{
			username = username.substring(3);
		}
		String isSipApp = params.getString("issipapp");
		if (!"2".equals(appInfo[1]))
		{
			dispatchToken(appInfo, username);
			return;
		}
		if ("1".equals(isSipApp))
		{
			dispatchToken(appInfo, username);
			return;
		}
		if (TextUtils.isEmpty(isSipApp))
		{
			// Only params changes; the local isSipApp keeps the request's value, so a request with
			// neither issipapp nor username skips the default-user lookup below.
			params.putString("issipapp", "2");
		}
		passid = "";
		btid = "";
		simId = 0;
		sqn = 0L;
		if (!TextUtils.isEmpty(username))
		{
			result = AuthCache.findUserByUsername(context, username);
			sqn = AuthCache.getNextSqn(context, username);
			if (result != null && sqn > 1000L)
			{
				String loginType = result.optString("logintype");
				btid = refreshKsToken(this.context, username, appInfo[0], sqn,"2", loginType);
				passid = result.optString("passid");
			} else
			{
				JSONObject defResult = AuthCache.getDefaultUserInfo(context);
				if (defResult != null && !username.equals(defResult.optString("username")))
				{
					if (this.params.getString("logintype").indexOf("mannal") != -1)
					{
						resultSender.onAutoLoginFailed(null);
						return;
					} else
					{
						resultSender.dispatchResultCode(102210);
						return;
					}
				}
			}
		} else
		if ("2".equals(isSipApp))
		{
			JSONObject info = findDefaultLoginInfo();
			if (info != null)
			{
				username = info.optString("username");
				// Default users whose name contains "@" are not used for a SIP token refresh.
				if (!TextUtils.isEmpty(username) && !username.contains("@"))
				{
					passid = info.optString("passid");
					sqn = AuthCache.getNextSqn(context, username);
					if (sqn > 1000L)
					{
						int lastSimId = info.optInt("simId");
						if (lastSimId != 1 && lastSimId != 2)
							lastSimId = 0;
						// The sim id is set only here; the named-user path leaves it 0.
						simId = lastSimId;
						String loginType = info.optString("logintype");
						btid = refreshKsToken(this.context, username, appInfo[0], sqn,"2", loginType);
					}
				}
			}
		}
		if ("updateKsResult".equals(btid))
			return;
		if (!TextUtils.isEmpty(btid))
		{
			String loginType = params.getString("logintype");
			String operator = AuthCache.getOperator(context, username);
			String openid = AuthCache.getOpenid(context, username);
			int dataSimId = GbaProxyManager.getDataSimSlot(context);
			int simIdType = GbaProxyManager.getSimCardType(context, simId);
			int dataSimType = GbaProxyManager.getSimCardType(context, dataSimId);
			String keySuffix = LogUtils.formatToday();
			int cacheNotCmccButHasCmccImsiCount = GbaProxyManager.getIntPref(context,
					(new StringBuilder()).append("cacheNotCmccButHasCmccImsiCount").append(keySuffix).toString(), 0);
			int cacheTokenIsNotDefaultSimIdCount = GbaProxyManager.getIntPref(context,
					(new StringBuilder()).append("cacheTokenIsNotDefaultSimIdCount").append(keySuffix).toString(), 0);
			// Same per-day checks as in dispatchToken, with the login type read from params.
			boolean notCmccButHasCmccImsi = simIdType != 1 && (new OperatorUtils(context)).getMobileImsiSlot() >= 0 && cacheNotCmccButHasCmccImsiCount < 3;
			boolean notDefaultDataSim = dataSimType == 1 && dataSimId != simId && AuthCache.isWapAvailable(context) && loginType.contains("wap") && cacheTokenIsNotDefaultSimIdCount < 3;
			if (!notCmccButHasCmccImsi && !notDefaultDataSim)
			{
				resultSender.requestAuth(username, passid, btid, simId, operator, openid);
				return;
			}
			if (notDefaultDataSim)
			{
				GbaProxyManager.saveIntPref(context, "cacheTokenIsNotDefaultSimIdCount" + keySuffix, cacheTokenIsNotDefaultSimIdCount + 1);
				Logger.debug("cache ks doesn't match default data sim id");
			}
			if (notCmccButHasCmccImsi)
			{
				GbaProxyManager.saveIntPref(context, "cacheNotCmccButHasCmccImsiCount" + keySuffix, cacheNotCmccButHasCmccImsiCount + 1);
				Logger.debug("cache ks is not cmcc but have cmcc imsi");
				if (dataSimId != (new OperatorUtils(context)).getMobileImsiSlot() 
						&& loginType.contains("wap"))
				{
					String newLoginType = loginType.replace("wapInWifi", "").replace("wap", "");
					if (newLoginType.length() > 0 && newLoginType.contains(",,"))
					{
						newLoginType = newLoginType.replace(",,", ",");
					}
					if (newLoginType.length() <= 1)
					{
						newLoginType = "";
					}
					params.remove("logintype");
					params.putString("logintype", newLoginType);
				}
			}
			// The cached result, with token, sqn, sim id, operator and openid, is kept under
			// "cacheTokenBundle" and username is cleared before channel selection.
			Bundle resultBundle = new Bundle();
			resultBundle.putInt("resultCode", AuthnConstants.CLIENT_CODE_SUCCESS);
			resultBundle.putString("username", username);
			resultBundle.putString("passid", passid);
			resultBundle.putString("token", btid);
			resultBundle.putLong("sqn", sqn);
			resultBundle.putInt("simId", simId);
			resultBundle.putString("operator", operator);
			resultBundle.putString("openid", openid);
			params.putBundle("cacheTokenBundle", resultBundle);
			username = null;
		}

		LoginChannelHandler loginChannelHandler = new LoginChannelHandler(context, this);
		String tokenId = loginChannelHandler.selectLoginChannel();
		loginChannelHandler.openLoginChannel(appInfo[0], appInfo[1], username, tokenId);
	}

	/**
	 * Maps a commandid to its handler. Unknown ids and 37 and 38 get CLIENT_CODE_UNKNOWN_ERROR, 14
	 * gets 102301, and 7 and 33 are answered inline.
	 */
	final void dispatchCommand(int command) {

		switch (command) {
		default:
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
			break;

		case 3:
		    startGetToken();
			break;

		case 39:
		    procTokenBySelectedSim();
			break;

		case 2:
			(new GetTokenTask(context, this)).execute();
			break;

		case 37:
		case 38:
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
			break;

		case 4:
			procGetTokenBySelected();
			break;

		case 5:
			procGetTokenByPassword();
			break;

		case 6:
			procGetTokenBySmsCode();
			break;

		case 7:
			resultSender.dispatchResult(AuthnConstants.CLIENT_CODE_SUCCESS, AuthCache.getUsernameJson(context),
					0L);
			break;

		case 8:
			logoutCurrentUser();
			break;

		case 9:
			procCleanSSO();
			break;

		case 10:
			procSendValidCodeLogin();
			break;

		case 11:
			procSendValidCodeSms();
			break;

		case 12:
			procValidCodeChangePwd();
			break;

		case 13:
			procValidCodeQuery();
			break;

		case 14:
			resultSender.dispatchResultCode(102301);
			break;

		case 16:
			procDataSmsForSelect();
			break;

		case 17:
			procSmsValidate();
			break;

		case 18:
			procValidCodeLoginBySms();
			break;

		case 19:
			procValidCodeSendBySms();
			break;

		case 33:
			// Saves the connect URL and SMS port from the request to ConfigStore and reports
			// success.
			ConfigStore.putString(context, "connectUrl", params.getString("connectUrl"));
			ConfigStore.putString(context, "connectSmsPort", params.getString("connectSmsPort"));
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_SUCCESS);
			break;

		case 35:
			procCheckNewVersion();
			break;

		case 36: 
			querySimInfo();
			break;

		case 40 : 
			queryTask();
			break;
		case 41: 
            reAuthTask();
            break;

		case 48: 
			secCodeTask();
			break;
		}

	}

	/**
	 * Gets a token for the SIM in "simno". Before API 22 (Android 5.1), with fewer than two SIMs,
	 * or with simno 0, it removes "dualSimDefault" and falls back to startGetToken. Otherwise the
	 * chosen SIM must exist and pass isMobileImsi unless non-CMCC SIMs are allowed, and is then
	 * served by its cached key, WAP login or data SMS.
	 */
	private void procTokenBySelectedSim() 
	{
		Logger.info("getAccessTokenBySimId start");
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			Logger
			.debug("sdk version below 5.1, using default process...");
			params.remove("dualSimDefault");
			startGetToken();
			return;
		}
		int simId = params.getInt("simno");
		Logger.debug(("specified sim id: " + simId));
		if (simId != 0 && simId != 1 && simId != 2)
		{
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_PARAM_ERROR);
			return;
		}
		int count = GbaProxyManager.getSimCount(context);
		Logger.debug(("sim card count: " + count));
		if (count > 0)
		{
			// Example: one SIM with simno 2 gets a parameter error; one SIM with simno 1 uses
			// startGetToken.
			if (count < 2 || simId == 0)
			{
				if (simId > 1)
				{
					resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_PARAM_ERROR);
					return;
				}
				params.remove("dualSimDefault");
				startGetToken();
				return;
			}
			// With two SIMs, simno 1 or 2 continues; a simno above the SIM count is a parameter
			// error.
			if (simId > count)
			{
				resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_PARAM_ERROR);
				return;
			}
			try 
			{
		
			    // The IMSI list is split on commas and read at index simno-1; a list too short for
			    // that index throws and is reported as 102201 by the catch below.
			    String imsi = GbaProxyManager.getImsiList(context);
				if (TextUtils.isEmpty(imsi))
				{
					resultSender.dispatchResultCode(102201);
				    return;
				}
				OperatorUtils operatorUtils = new OperatorUtils(context);
				if (simId > 0 && !OperatorUtils.isMobileImsi(imsi.split(",")[simId - 1])
						&& !SdkConstants.allowNonCmcc)
				{
					resultSender.dispatchResultCode(102201);
					return;
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
				resultSender.dispatchResultCode(102201);
				return;
			}

		} 
		else
		{
			resultSender.dispatchResultCode(102205);
			return;
		}
		String appId = params.getString("appid");
		  
		String appInfo[] = GbaProxyManager.queryAppInfo(context, appId);
		if (appInfo == null)
		{
			Logger.info("appinfo is null.");
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
			return;
		}
		String sourceId = appInfo[0];
		  
		String isSipApp = appInfo[1];
		// For apps whose appInfo[1] is "1", that value replaces the request's issipapp.
		if ("1".equals(isSipApp))
		{
			params.remove("issipapp");
			params.putString("issipapp", isSipApp);
		}
		isSipApp = params.getString("issipapp");
		int simSlot = GbaProxyManager.getDataSimSlot(context);
		String acctId = params.getString("appid");
		String traceId = params.getString("traceid");
		// If the chosen SIM is the data SIM, its cached key is tried, then WAP ("wap") and then
		// non-GBA WAP ("wapInWifi"); simno is rewritten to the data slot before either network
		// login. If none applies, the steps below run for the same SIM.
		if (simId == 0 || simId == simSlot)
		{
			if (tryCachedLoginBySim(appInfo[0], simSlot))
				return;
			if (AuthCache.isWapAvailable(context))
			{
				params.remove("simno");
				params.putInt("simno", simSlot);
				(new WapAuth(context, isSipApp, acctId, simSlot, traceId))
				.authenticate(new LoginResultHandler(context, sourceId, isSipApp, null, "wap", this));
				return;
			}
			if (AuthCache.isNonGbaWapAvailable(context))
			{
				params.remove("simno");
				params.putInt("simno", simSlot);
				(new WapNetworkAuth(context, isSipApp, acctId, simSlot, traceId))
				.authenticate(new LoginResultHandler(context, sourceId, isSipApp, null, "wapInWifi", this));
				return;
			}
		}
		if (simId == 0)
		{
			simSlot = GbaProxyManager.getDefaultSimSlot(context);
			if (simSlot == -1)
			{
				resultSender.dispatchResultCode(102201);
				return;
			} else
			{
				params.remove("simno");
				params.putInt("simno", simSlot);
				simId = simSlot;
			}
		} else
		{
			simSlot = simId;
		}
		// The chosen SIM's cached key is tried before data SMS, again when it is the data SIM.
		boolean cacheLoginFlag = tryCachedLoginBySim(appInfo[0], simSlot);
		if (cacheLoginFlag)
			return;
		if (simId > 2 || simId < 0)
		{
			resultSender.dispatchResultCode(102201);
		    return;
		}

		// Data SMS needs the IMSI slot and operator to agree with the chosen SIM: e.g.
		// getMobileImsiSlot 1 with simno 2 gives 102201, while a result of 3 leaves only
		// isOperatorMatch to decide.
		int mobileImsiSlot = (new OperatorUtils(context)).getMobileImsiSlot();
		if (mobileImsiSlot <= 2 && mobileImsiSlot != simId
				|| !GbaProxyManager.isOperatorMatch(context, simId))
		{
			resultSender.dispatchResultCode(102201);
			return;
		}
		(new DataSmsTask(context, isSipApp, acctId,
				traceId))
		.authenticate(new LoginResultHandler(context, sourceId, isSipApp, null, "datasms", this), simId);
	}

	/**
	 * Asks the server for a newer version of the SDK; one that is offered is downloaded by
	 * UpdateManager after the answer.
	 */
	private void procCheckNewVersion()
	{
		(new VersionQueryTask(context, params.getString("appid"), params.getString("traceid")))
		.authenticate(new ResultCallback() {
			@Override
			public void onResult(Bundle result) {
				String version = result.getString("version");
				// The result is forwarded below whether or not a download starts.
				if (103000 == result.getInt("resultCode") && !TextUtils.isEmpty(version)) {
					new UpdateManager(context, result.getString("filedir"), result.getString("timestamp"),
							params.getString("appid"), result.getString("url"), version, result.getString("hash"))
					.startDownload();
				}
				resultSender.dispatchTaskResult(result);
			}
		});
	}

	/**
	 * An empty passid is reported as success without starting a task; otherwise CleanSsoTask runs
	 * with the sim id that getSimIdForUser returns for the passid, and CleanSsoCallback replies.
	 */
	private void procCleanSSO()
	{
		String appId = params.getString("appid");
		String traceId = params.getString("traceid");
		String passId = params.getString("passid");
		if (TextUtils.isEmpty(passId))
		{
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_SUCCESS);
		} else
		{
			Logger.info("startCleanSSO, passid = " + passId);
			int simId = AuthCache.getSimIdForUser(context, passId);
			(new CleanSsoTask(context, passId, appId, simId, traceId))
			.authenticate(new CleanSsoCallback(this, passId));
		}
	}

	/**
	 * Restores the Bundle kept in bundleMap under the request's "randomsso" value, copies the new
	 * "reqestNumber" and "simno" into it and makes it the current params and bundle. Both branches
	 * reply with CLIENT_CODE_UNKNOWN_ERROR; a missing entry is also logged.
	 */
	private void procDataSmsForSelect()
	{
	    int simno = params.getInt("simno");
		long randomSso = params.getLong("randomsso");
		long reqestNumber = params.getLong("reqestNumber");
		Bundle mBundle = (Bundle)bundleMap.remove(Long.valueOf(randomSso));
		if (mBundle == null)
		{
			Logger.info("procDataSmsForSelect, mBundleMap is null for key = " + randomSso);
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
		} else
		{
			mBundle.putLong("reqestNumber", reqestNumber);
			bundle = params = mBundle;
			params.putInt("simno", simno);
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
		}
	}

	/**
	 * Commands 10 and 18 both use ValidCodeLoginTask; this one passes validcode as the fourth
	 * argument and null as the fifth, the reverse of procValidCodeLoginBySms. Usernames failing
	 * Base64Utils.isValidUsername get 103106.
	 */
	private void procSendValidCodeLogin()
	{
		String username = params.getString("username");
		String password = params.getString("password");
		String verifyCode = params.getString("validcode");
		if (!Base64Utils.isValidUsername(username))
		{
			resultSender.dispatchResultCode(103106);
		} else
		{
			String appId = params.getString("appid");
			String traceId = params.getString("traceid");
			(new ValidCodeLoginTask(context, username, password, verifyCode, null, appId, traceId))
			.authenticate(new ValidCodeLoginCallback(this));
		}
	}

	/**
	 * Enqueues a request with an IPC callback; may block while 30 packets are waiting.
	 */
	public void addPacket(Bundle bundle, IPCCallback cb)
	{
		addPacket(new AuthnHelperCore(bundle, cb));
	}

	/**
	 * Uses the same queue as addPacket; the packet carries a SimpleQuickHttpRequest callback.
	 */
	public void addSimplePacket(Bundle bundle, com.cmcc.sso.service.SimpleQuickHttpRequest.Callback cb)
	{
		addPacket(new AuthnHelperCore(bundle, cb));
	}

	/**
	 * Only clears running; run finishes its current iteration, and a thread waiting in take keeps
	 * waiting until another packet arrives.
	 */
	public void cancelThread()
	{
		running = false;
	}

	/**
	 * Commands 11 and 19 share ValidCodeSmsTask: here validcode goes in the fourth argument, while
	 * procValidCodeSendBySms puts it in the fifth and leaves the fourth null.
	 */
	private void procSendValidCodeSms()
	{
		String username = params.getString("username");
		String password = params.getString("password");
		String verifyCode = params.getString("validcode");
		if (!Base64Utils.isValidUsername(username))
		{
			resultSender.dispatchResultCode(103106);
		} else
		{
			String appId = params.getString("appid");
			String traceId = params.getString("traceid");
			(new ValidCodeSmsTask(context, username, password, verifyCode, null, appId, traceId))
			.authenticate(new ValidCodeSmsCallback(this));
		}
	}

	/**
	 * Gets a token for a named cached user only, never through a login channel. It needs app info,
	 * a cached record and any non-zero sequence number, not one above 1000. SIP apps are refused
	 * with 102207, a null token gives 102206, and the marker means the key update replies later.
	 */
	private void procGetTokenBySelected()
	{
		Logger.info("procGetTokenBySelected start");
		String appId = params.getString("appid");
		String username = params.getString("username");
		String appInfo[] = GbaProxyManager.queryAppInfo(context, appId);
		JSONObject result = AuthCache.findUserByUsername(context, username);
		long sqn = AuthCache.getNextSqn(context, username);
		if (appInfo != null && result != null && sqn != 0L)
		{
			if ("2".equals(appInfo[1]))
			{
				Logger.info("sip app not support selected login type.");
				resultSender.dispatchResultCode(102207);
				return;
			}
			String loginType = result.optString("logintype");
			String btid = refreshKsToken(context, username, appInfo[0], sqn,"1", loginType);
			if ("updateKsResult".equals(btid))
				return;
			if (btid != null)
			{
				AuthCache.setLastUsername(context, username);
				int simId = result.optInt("simId");
				if (simId != 1 && simId != 2 && simId != 0)
				{
					simId = -1;
				}
				resultSender.onLoginSuccess(username, null, result.optString("passid"), btid, simId, null, null);
			} else
			{
				resultSender.dispatchResultCode(102206);
				return;
			}
		} else
		{
			Logger.info("appinfo is null or sqn is 0 or username is no exist.");
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
			return;
		}
	}

	/**
	 * appInfo[1] goes to PasswordLoginTask and appInfo[0] to LoginResultHandler, which handles the
	 * reply as login type "mannal".
	 */
	private void procGetTokenByPassword()
	{
		Logger.info("procGetTokenByPassword start");
		String appId = params.getString("appid");
		String traceId = params.getString("traceid");
		String username = params.getString("username");
		String password = params.getString("password");
		String issipapp = params.getString("issipapp");
		String appInfo[] = GbaProxyManager.queryAppInfo(context, appId);
		if (appInfo == null)
		{
			Logger.info("appinfo is null.");
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
		} else
		{
			PasswordLoginTask task = new PasswordLoginTask(context, username, password, appInfo[1], params.getString("appid"), traceId);
		    LoginResultHandler resultHandler = new LoginResultHandler(context, appInfo[0], issipapp, username, "mannal", this);
		    task.authenticate(resultHandler);
		}
	}

	/**
	 * Same shape as procGetTokenByPassword; the code value is read from the request's "password"
	 * key and passed to VerificationCodeAuth.
	 */
	private void procGetTokenBySmsCode()
	{
		Logger.info("procGetTokenBySmsCode start");
		String appId = params.getString("appid");
		String traceId = params.getString("traceid");
		String username = params.getString("username");
		String password = params.getString("password");
		String issipapp = params.getString("issipapp");
		String appInfo[] = GbaProxyManager.queryAppInfo(context, appId);
		if (appInfo == null)
		{
			Logger.info("appinfo is null.");
			resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
		} else
		{
			VerificationCodeAuth codeAuth = new VerificationCodeAuth(context, username, password, appInfo[1], appId, traceId);
			LoginResultHandler resultHandler = new LoginResultHandler(context, appInfo[0], issipapp, username, "mannal", this);
			codeAuth.authenticate(resultHandler);
		}
	}

	/**
	 * Unlike the other code handlers, no username check is made before SmsValidateTask runs.
	 */
	private void procSmsValidate()
    {
		String username = params.getString("username");
		String smsCode = params.getString("validcode");
		String busitype = params.getString("busitype");
		String appId = params.getString("appid");
		String traceId = params.getString("traceid");
		(new SmsValidateTask(context, username, smsCode, busitype, appId, traceId))
		.authenticate(new SmsValidateCallback(this));
	}

	private void procValidCodeChangePwd()
	{
		String username = params.getString("username");
		String password = params.getString("password");
		String newpassword = params.getString("newpassword");
		if (!Base64Utils.isValidUsername(username))
		{
			resultSender.dispatchResultCode(103106);
		} else
		{
			String appId = params.getString("appid");
			String traceId = params.getString("traceid");
			(new ChangePasswordTask(context, username, password, newpassword, appId, traceId))
			.authenticate(new ChangePasswordCallback(this));
		}
	}

	private void procValidCodeLoginBySms()
	{
		String username = params.getString("username");
		String password = params.getString("password");
		String smsCode = params.getString("validcode");
		if (!Base64Utils.isValidUsername(username))
		{
			resultSender.dispatchResultCode(103106);
		} else
		{
			String appId = params.getString("appid");
			String traceId = params.getString("traceid");
			(new ValidCodeLoginTask(context, username, password, null, smsCode, appId, traceId))
			.authenticate(new SmsCodeLoginCallback(this));
		}
	}

	/**
	 * Only the username is checked; busitype is passed to BusinessTypeTask as it is.
	 */
	private void procValidCodeQuery()
	{
		String username = params.getString("username");
		String bustype = params.getString("busitype");
		if (!Base64Utils.isValidUsername(username))
		{
			resultSender.dispatchResultCode(103106);
		} else
		{
			String appId = params.getString("appid");
			String traceId = params.getString("traceid");
			(new BusinessTypeTask(context, username, bustype, appId, traceId))
			.authenticate(new BusinessTypeCallback(this));
		}
	}
	private void procValidCodeSendBySms()
	{
		String username = params.getString("username");
		String password = params.getString("password");
		String validcode = params.getString("validcode");
		if (!Base64Utils.isValidUsername(username))
		{
			resultSender.dispatchResultCode(103106);
		} else
		{
			String appId = params.getString("appid");
			String traceId = params.getString("traceid");
			(new ValidCodeSmsTask(context, username, password, null, validcode, appId, traceId))
			.authenticate(new SmsCodeSendCallback(this));
		}
	}
	/**
	 * Commands 40, 41 and 48 pass appid, username and traceid to their tasks without local checks;
	 * 41 and 48 also pass seccode.
	 */
	private void queryTask(){
		String username = params.getString("username");
		String appId = params.getString("appid");
		String traceId =params.getString("traceid");
		(new QueryTask(context,appId,username,traceId))
			.authenticate(new QueryResultCallback(this));
	}
	
	private void reAuthTask(){
		String username = params.getString("username");
		String appId = params.getString("appid");
		String traceId = params.getString("traceid");
		String seccode = params.getString("seccode");
		(new ReauthAuth(context,appId,username,seccode,traceId))
			.authenticate(new ReauthResultCallback(this));
	}
	private void secCodeTask(){
		String username = params.getString("username");
		String appId = params.getString("appid");
		String traceId = params.getString("traceid");
		String seccode = params.getString("seccode");
		(new SecCodeTask(context,appId,username,seccode,traceId))
			.authenticate(new SecCodeResultCallback(this));
	}
	/**
	 * Initialises the native keystore before the thread starts, so it is ready before any handler
	 * runs; calling start() directly skips this.
	 */
	public void startProcess() {
		KeyHandlerNative.initKeystore(context);
		Logger.debug("process started...");
		super.start();
	}

	/**
	 * Main loop: wait while busy, give a saved authn result priority, then block for the next
	 * packet, load it into the shared fields and dispatch it. Each wait step sleeps 100 ms, so the
	 * logged total is count times 100 ms, and the waiting message appears every tenth step, about
	 * once a second.
	 */
	@Override
	public void run() {
		Logger.info("BusinessThread start.");
		while (running) {
			try {
				int count = 0;
				while (busy) {
					if (count % 10 == 0) {
						Logger.info("waiting other process finishing...");
					}
					count++;
					Thread.sleep(100L);
				}

				// When the cache thread starts, busy is set and the loop goes back to waiting, so
				// the cache is checked again before any packet is taken.
				if (processAuthnCache()) {
					Logger.debug("processing authn cache");
					busy = true;
					continue;
				}

				Logger.info("START processing next command in sso core..., totally wait: "
						+ (count * 100) + "ms");

				AuthnHelperCore packet = (AuthnHelperCore) packetQueue.take();
				bundle = params = packet.getBundle();
				callback = ipcCallback = packet.getIpcCallback();
				simpleCallback = packet.getQuickCallback();
				int command = params.getInt("commandid");

				// Packets with a negative commandid are taken and dropped: busy is not set and no
				// reply is sent.
				if (command >= 0) {
					busy = true;
					(new CacheCheckTask(context, this)).execute();
					Logger.info("commandid = " + command);
					// A packet can switch logging on but not off: the default is the current state
					// and only enable is called.
					boolean loggerEnabled = params.getBoolean("logEnabled", Logger.isEnabled());

					if (loggerEnabled)
						Logger.enable();

					String sdkVersion = params.getString("sdkVersion");
					Logger.info("excuteVersionCheck() sdkVersion: " + sdkVersion);

					// Requests without an sdkVersion come from old clients.
					if (sdkVersion == null || sdkVersion.length() <= 0) {
						Logger.info("++++++++++OLD VERSION : starting process... ");
						params.putBoolean("isdefault", false);
						String username = params.getString("username");
						if (!TextUtils.isEmpty(username)) {
							// showuname keeps the requested username even when command 8 clears it
							// below.
							params.putString("showuname", username);
						}

						int command1 = params.getInt("commandid");
						Logger.info("excuteVersionCheck(), commandid = " + command1);
						// For old clients command 8 blanks username, so logoutCurrentUser returns
						// the full list unchanged.
						switch (command1) {
						case 8:
							params.putString("username", "");
							break;
						}
					}

					dispatchCommand(command);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A request whose handler failed is answered, which also ends busy for the next one.
				if (busy) {
					resultSender.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
				}
			}
		}

		Logger.info("businessthread exit...");
	}
}
