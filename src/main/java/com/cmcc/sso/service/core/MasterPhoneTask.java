/*
 * Background step after a successful login. It finds the cached user record, and when that user is
 * flagged isMasterPhone, refreshes a KS token through the business thread. The returned btid is
 * then sent through MasterPhoneNotifier, together with the source id and the request's trace id.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.MasterPhoneNotifier;

import org.json.JSONObject;

final class MasterPhoneTask implements Runnable {

	private String userName, appId;

	private LoginCoordinator owner;

	private Context context;

	MasterPhoneTask(LoginCoordinator owner, Context context, String userName, String appId) {
		this.owner = owner;
		this.context = context;
		this.userName = userName;
		this.appId = appId;
	}

	@Override
	public final void run() {
		JSONObject user = AuthCache.findUserByUsername(context, userName);
		if (user != null) {
			String sourceId = null;
			if (!TextUtils.isEmpty(appId)) {
				// sourceId is the first six characters of appId; for example, appId "12345678"
				// gives "123456".
				sourceId = appId.substring(0, 6);
			}
			if (!TextUtils.isEmpty(sourceId)) {
				long sqn = AuthCache.getNextSqn(context, userName);
				String loginType = user.optString("logintype");
				// optBoolean returns false when the key is absent, so only an explicit true goes
				// on to the token refresh.
				if (user.optBoolean("isMasterPhone")) {
					String btid = owner.businessThread.refreshKsToken(context, userName, sourceId,sqn, "1", loginType);
					if (!TextUtils.isEmpty(btid)) {
						try {
							// A failed send is only printed. The login result has already been
							// delivered by then.
							MasterPhoneNotifier.getInstance().send(context, btid, sourceId, LogUtils.getTraceId(owner.businessThread.bundle));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				Logger.warn("sourceid is empty...");
			}
		}
	}
}
