/*
 * Receives the GBA proxy result started by LoginChannelHandler.openLoginChannel and decides the
 * next login step. A null bundle or a missing "success" key counts as failure. On success it
 * builds a KsAuth from the returned btid and ksnaf, the request values carried in args and the
 * thread's appid and traceid, and sends the outcome to a LoginResultHandler. On failure GBA is
 * disabled in AuthCache, and the login either ends as an auto-login failure when the caller asked
 * for "gba" only, or starts token acquisition again through the business thread.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.GbaCallback;
import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KsAuth;

/**
 * gba通道登录结果处理器<br>
 * 对gba登录结果进行处理，若gba登录成功则通过ks->ka流程，获取token，若gba登录不成功，
 * 则关闭gba通道,继续其他通道链登录<br>
 *
 */
final class GbaResultCallback implements GbaCallback {
	private LoginChannelHandler dispatcher;
	private Bundle args;
	
	GbaResultCallback(LoginChannelHandler dispatcher, Bundle parameter){
		this.dispatcher = dispatcher;
		this.args = parameter;
	}

    /**
     * gba登录回调
     *
     * @param result gba协议栈执行返回的结果<br>
     *               包含的信息如下：<br>
     *               success: 是否认证成功 boolean#true 成功，false失败<br>
     *               btid: String#登录认证号码<br>
     *               ksnaf: String#ks-naf<br>
     */
    @Override
	public final void onResult(Bundle result) {
		boolean isGbaok = false;
		if (result != null && result.containsKey("success")){
			isGbaok = result.getBoolean("success");
		}
		// A null args bundle is also handled as a failure, because the KS step needs the sourceId,
		// user and channel values it holds.
		if (args != null && isGbaok){/*gba ok, go to ks phrase*/
			String btid = null;
			if (result != null && result.containsKey("btid"))
				btid = result.getString("btid");
			String ksnaf = null;
			if (result != null && result.containsKey("ksnaf"))
				ksnaf = result.getString("ksnaf");
			String sourceId = args.getString("sourceId");
			String isSipApp = args.getString("isSipApp");
			String username = args.getString("username");
			String loginChannel = args.getString("loginChannel");
			
			String appId = dispatcher.thread.params.getString("appid");
			String traceId = dispatcher.thread.params.getString("traceid");
			KsAuth ksAuth = new KsAuth(dispatcher.context, btid, ksnaf, appId, isSipApp, traceId);
			ksAuth.authenticate(new LoginResultHandler(dispatcher.context, sourceId, isSipApp, username, loginChannel, dispatcher.thread));
		}else{/*gba failed, disabled it and go to the next channel*/
			AuthCache.disableGba();
			String logintype = dispatcher.thread.params.getString("logintype");
			if (logintype != null && logintype.equals("gba")){
				/*指定gba登录时不再尝试其他渠道*/
				dispatcher.resultSender.onAutoLoginFailed(null);
			}else{
				dispatcher.thread.startGetToken();
			}
		}
	}
}
