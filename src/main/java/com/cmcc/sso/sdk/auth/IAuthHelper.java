/*
 * Declares the client API: switches for logging, wap over wifi and the default UI, and calls that
 * each take an app id and key and report their result to a TokenListener.
 */
package com.cmcc.sso.sdk.auth;

/**
 * Calls of the client API that the helper's implementations share.
 */
public interface IAuthHelper {

	void disableLog();

	void disableWapInWifi();

	void enableLog(boolean isDebug);

	/**
	 * authnType is an int here, while getAppPasswordWithoutCache takes its login type as a String.
	 */
	void getAccessTokenByCondition(String appId, String appKey, int authnType, String username, String password,
			TokenListener listener);

	void getAppPasswordByCondition(String appId, String appKey, int authnType, String username, String password,
			TokenListener listener);

	void getAppPasswordWithoutCache(String appId, String appKey, String username, String loginType,
			TokenListener listener);

	void registerForRandom(String appId, String appKey, String username, String password, String smsCode,
			TokenListener listener);

	void resetPwdForRandom(String appId, String appKey, String username, String password, String smsCode,
			TokenListener listener);

	void setDefaultUI(boolean isDefaultUI);
}
