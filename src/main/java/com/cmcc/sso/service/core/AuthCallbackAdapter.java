/*
 * Receives the result of the authentication started by LoginCoordinator.requestAuth and routes it
 * back. Any code other than 103000 goes to dispatchResultCode. 103000 records the username as the
 * last one used and hands the login fields kept from construction to onLoginSuccess.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.ResultCallback;

final class AuthCallbackAdapter implements ResultCallback {

	private String username, operator, passId, token;

	private String defaultOpenId;

	private int simId;

	private LoginCoordinator owner;

	AuthCallbackAdapter(LoginCoordinator owner, String username, String openId, String passId, String token, int simId, String operator) {
		this.owner = owner;
		this.username = username;
		this.defaultOpenId = openId;
		this.passId = passId;
		this.token = token;
		this.simId = simId;
		this.operator = operator;

	}

	@Override
	public final void onResult(Bundle bundle) {
		int resultCode = bundle.getInt("resultCode");
		if (103000 != resultCode) {
			owner.dispatchResultCode(resultCode);
		}  
		else {
			AuthCache.setLastUsername(owner.context, username);
			String password = bundle.getString("password");
			// The openid from the result is used whenever its key is present, even with an empty
			// value; otherwise the one captured at construction is used.
			String openId = !bundle.containsKey("openid") ? defaultOpenId : bundle.getString("openid");
			owner.onLoginSuccess(username, password, passId, token, simId, operator, openId);
		}
		
	}
}
