/*
 * Processes the result of one authentication attempt on a channel opened by LoginChannelHandler.
 * On code 103000 with a username it stores the user ids, sqn and btid in AuthCache, derives a
 * token with KeyHandlerNative and reports success through its own LoginCoordinator; when a
 * different user was requested it offers manual login or returns 102210. On failure it either
 * re-dispatches the command to get KS again, returns the code, or calls retryLogin, which tries
 * the fallback channels listed for the failed one and reopens the first that AuthCache allows
 * through a new LoginChannelHandler.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.sdk.auth.AuthnConstants;
import com.cmcc.sso.utils.LogUtils;
import com.cmcc.sso.utils.Logger;

/**
 * 设备认证/KS认证，登录认证/KA认证 结果处理器<br>
 * 对认证结果进行处理，若认证成功，则保存用户信息并获取Token，
 * 若获取到Token，提交登录结果
 * {@link com.cmcc.sso.service.core.LoginCoordinator#onLoginSuccess(String, String, String, String, int, String, String)}<br>
 * 若认证不成功则切换备用渠道：{@link #retryLogin(String, int)}<br>
 *
 */

public final class LoginResultHandler implements ResultCallback {
	private Context context;
	private String sourceId;
	private String isSipApp;
	private String username;
	private String loginChannel;
	private BusinessThread thread;
	private boolean useGba = true;
	private LoginCoordinator responder;
	
	public LoginResultHandler(Context context, String sourceId, String isSipApp, String username, String loginChannel, BusinessThread thread){
		this.context = context;
		this.sourceId = sourceId;
		this.isSipApp = isSipApp;
		this.username = username;
		this.loginChannel = loginChannel;
		this.thread = thread;
		this.responder = new LoginCoordinator(context, thread);
	}
	
	private void retryLogin(String fromChannel, int errCode){
		//依次选用备用的认证渠道，都不可用时返回错误码
		String logintype = thread.params.getString("logintype");
		LoginChannelHandler handler = new LoginChannelHandler(context, thread);
		if ("gba".equals(fromChannel)){
			// useGba flips at each GBA retry in this handler: only when it turns false and the
			// code is 103128 is gba chosen again; otherwise wap is chosen and the flag returns to
			// true.
			useGba = !useGba;
			String netType = AuthCache.getNetworkType(context);
			String channel = null;
			if (!useGba && 103128 == errCode){/*103128时再尝试一次gba*/
				channel = AuthCache.chooseLoginChannel(context, "gba", logintype);
			}else{/*gba -> wap*/
				channel = AuthCache.chooseLoginChannel(context, "wap", logintype);
				useGba = true;
			}
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
			// When neither of those is allowed, mannal is the last fallback before the error code
			// is returned.
			channel = AuthCache.chooseLoginChannel(context, "mannal", logintype);
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
		}else if ("wap".equals(fromChannel)){
			String channel = AuthCache.chooseLoginChannel(context, "wapInWifi", logintype);
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
			channel = AuthCache.chooseLoginChannel(context, "datasms", logintype);
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
			channel = AuthCache.chooseLoginChannel(context, "mannal", logintype);
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
		}else if ("wapInWifi".equals(fromChannel)){
			String channel = AuthCache.chooseLoginChannel(context, "datasms", logintype);
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
			channel = AuthCache.chooseLoginChannel(context, "mannal", logintype);
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
		}else if ("datasms".equals(fromChannel)){
			String channel = AuthCache.chooseLoginChannel(context, "mannal", logintype);
			if (!"disabled".equals(channel)){
				handler.openLoginChannel(sourceId, isSipApp, username, channel);
				return;
			}
		}else if ("mannal".equals(fromChannel)){
			//手动认证已经是最后一个可用登录渠道了，直接返回结果
			responder.dispatchResultCode(errCode);
			return;
		}
		
		//没有可用渠道, 或上述分支未覆盖的渠道错误结果, 返回错误信息
		responder.dispatchResultCode(errCode);
	}
	
	@Override
	public final void onResult(Bundle data) {
		int code = data.getInt("resultCode");
		String sipapp = thread.params.getString("issipapp");
		
		// An issipapp of "3" is handled exactly like "2" for the rest of this method.
		if ("3".equals(sipapp))
			sipapp = "2";
		
		if (103000 == code){
			String username = data.getString("username");
			String passid = data.getString("passid");
			long sqn = data.getLong("sqn");
			String msisdn = data.getString("msisdn");
			String email = data.getString("email");
			
			// When the channel is not known, it is derived from the result's "authntype".
			if (TextUtils.isEmpty(loginChannel)){
				String loginType = data.getString("authntype");
				loginChannel = LogUtils.convertChannelType(loginType);
			}
			
			// With no username in the result, a cached-authentication request fails with the
			// unknown-error code; otherwise the next channel is tried with 102223.
			if (TextUtils.isEmpty(username)){
				/*未获得用户信息*/
				if (thread.params.containsKey("isauthncache")){
					responder.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
				}else{
					retryLogin(loginChannel, 102223);
				}
					
			}else{
				AuthCache.setLastUpdateKsTimeNow(context, passid);
				AuthCache.updateUserIds(context, passid, msisdn, email, data.getString("operator"), data.getString("openid"));
				Logger.debug("mUsername: " + this.username);
				// this.username is the user the caller asked for, while the local username is the
				// one just authenticated; an empty request accepts any user.
				if (TextUtils.isEmpty(this.username) || AuthCache.isCachedUserMatch(context, this.username, passid)){
					/*未指定用户 或 当前认证用户与指定用户相同，则提交认证结果*/
					
					String password = "";
					String openid = "";
					if ("2".equals(sipapp)){
						password = data.getString("password");
						openid = data.getString("openid");
					}
					// The sequence number is advanced before saving, and the same value goes to
					// every stored name and into getToken: an sqn of 7 in the result is stored and
					// used as 8.
					sqn ++;
					
					//simID, 手动登录渠道时为-1
					boolean isNotManual = AuthCache.isNotManualType(loginChannel);
					// Example: a non-manual login with simno 1 or 2 keeps it, any other value (a
					// missing key reads as 0) becomes 0, and a manual login records -1.
					int simId = thread.params.getInt("simno");
					if (isNotManual){
						if (simId != 1 && simId != 2)
							simId = 0;
					}else{
						simId = -1;
					}
					Logger.debug("saving user info, login simId: " + simId);
					
					/*保存用户信息*/
					// 在这里开始，同时更新msisdn，email和username
					if (!TextUtils.isEmpty(msisdn) && !"null".equalsIgnoreCase(msisdn) && ! msisdn.equals(username)){
						AuthCache.updateUserInfo(context, msisdn, passid, isNotManual, simId, loginChannel);
						AuthCache.updateSqn(context, msisdn, sqn);
					}
					if (!TextUtils.isEmpty(email) && !"null".equalsIgnoreCase(email) && ! email.equals(username)){
						AuthCache.updateUserInfo(context, email, passid, isNotManual, simId, loginChannel);
						AuthCache.updateSqn(context, email, sqn);
					}
					AuthCache.updateUserInfo(context, username, passid, isNotManual, simId, loginChannel);
					AuthCache.setLastUsername(context, username);
					AuthCache.updateSqn(context, username, sqn);

					String traceId = thread.params.getString("traceid");
					if (TextUtils.isEmpty(traceId))
						traceId = "00000000000000000000000000000000";
					AuthCache.saveSqnForCorrect(context, passid, sqn);
					String btid = data.getString("btid");
					AuthCache.setBtidForCorrect(context, passid, btid);
					
					String token = KeyHandlerNative.getToken(context, username, sourceId, sqn, traceId);
					if (TextUtils.isEmpty(token)){
						/*提交结果失败, 本次登录失败*/
						responder.dispatchResultCode(AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
					}else{
						String operatorType = null;
						// operatorType is looked up only when a password came back, which happens
						// only for sipapp "2".
						if (!TextUtils.isEmpty(password)){
							operatorType = AuthCache.getOperator(context, username);
						}
						// For sipapp "2" the reported username becomes the msisdn whenever one is
						// present.
						if ("2".equals(sipapp) && !username.equals(msisdn) && !TextUtils.isEmpty(msisdn))
							username = msisdn;
						responder.onLoginSuccess(username, password, passid, token, simId, operatorType, openid);
					}
				}else{
					/*当前认证用户与指定用户不同*/
					String logintype = thread.params.getString("logintype");
					// A mismatched user is handed back to the caller only when logintype allows
					// mannal; otherwise the login fails with 102210.
					if (!TextUtils.isEmpty(logintype) && logintype.indexOf("mannal") != -1){
						/*允许手动登录时交由用户处理*/
						if ("2".equals(sipapp))
							responder.onAutoLoginFailed(null);
						else
							responder.onAutoLoginFailed(AuthCache.getUsernameJson(context));
					}else{
						responder.dispatchResultCode(102210);
					}
				}
			}
		}else{
			if (thread.params.containsKey("isauthncache")){
				responder.dispatchResultCode(code);
			}else{
				int cmd = thread.params.getInt("commandid");
				boolean isUpdateKs = thread.params.getBoolean("updateKsRequest", false);
				// The updateKsRequest flag is cleared before re-dispatching, so the repeated
				// command does not take this branch again because of the flag.
				if (isUpdateKs){
					thread.params.remove("updateKsRequest");
					thread.params.putBoolean("updateKsRequest", false);
				}
					
				if (isUpdateKs || 103200 == code){/*ks重新获取*/
					// The previous KS update time is saved, set to now before
					// dispatchCommand(cmd), and restored afterwards unless the code was 103200, so
					// only a real 103200 keeps the new time.
					String passid = AuthCache.getPassid(context, username);
					long previousUpdateKsTime = AuthCache.getLastUpdateKsTime(context, passid);
					AuthCache.setLastUpdateKsTimeNow(context, passid);
					thread.dispatchCommand(cmd);
					if (103200 != code){
						AuthCache.setLastUpdateKsTime(context, passid, previousUpdateKsTime);
					}
				}else{
					// Every failure code except 102101 moves on to the next channel through
					// retryLogin.
					if (102101 == code){
						/*直接返回错误码*/
						responder.dispatchResultCode(code);
					}else{
						/*切换到下一个登录渠道*/
						retryLogin(loginChannel, code);
					}
				}
			}
		}
	}
}
