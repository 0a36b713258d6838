/*
 * Chooses and starts a login channel for one BusinessThread request. selectLoginChannel asks
 * AuthCache for the network type and for the channel allowed under the requested logintype; when
 * nothing fits it reports an error code through the thread's LoginCoordinator and returns
 * "disabled". openLoginChannel then starts the matching authenticator, each of which reports to a
 * LoginResultHandler that can come back here to open a fallback channel; the GBA path reports
 * first to GbaResultCallback. The shared thread.params bundle carries the request options and
 * receives the chosen "simno" that LoginResultHandler later reads.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.DataSmsAuth;
import com.cmcc.sso.auth.DataSmsTask;
import com.cmcc.sso.auth.WapAuth;
import com.cmcc.sso.auth.WapNetworkAuth;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.OperatorUtils;

/**
 * 登录渠道调度类<br>
 * 提供{@link #selectLoginChannel()}方法，实现登录渠道的选取, 主要依据为认证网络类型和登录指定渠道
 * <p>
 * 认证网络类型参考：{@link com.cmcc.sso.auth.AuthCache#getNetworkType(Context)} <br>
 *
 */
public final class LoginChannelHandler {
	
	Context context;
	BusinessThread thread;
	LoginCoordinator resultSender;
	
	LoginChannelHandler(Context context, BusinessThread thread){
		this.context = context;
		this.thread = thread;
		this.resultSender = thread.resultSender;
	}

    /**
     * 登录渠道选择<br>
     * 若有登录渠道可用，则返回对应的登录渠道；若没有可用渠道，则反馈认证错误码。
     *
     * @return 返回"disabled"时表示无渠道可用，否则返回所选登录渠道。
     */
    public final String selectLoginChannel(){
    	
    	String networkType = AuthCache.getNetworkType(context);
		String loginChannel;
		
		// Code 102101 is sent when no network type is usable, and 102205 when a network type
		// exists but no channel is allowed for it.
		if ("disabled".equals(networkType)) {
			resultSender.dispatchResultCode(102101);
			loginChannel = "disabled";
		}else{
			String logintype = thread.params.getString("logintype");
			loginChannel = AuthCache.chooseLoginChannel(context, networkType, logintype);
			if ("disabled".equals(loginChannel)){
				// A GBA network with no allowed channel gets one more try: GBA is disabled, the
				// network type is read again, and a channel is chosen for the new type.
				if ("gba".equals(networkType)){
					AuthCache.disableGba();
					networkType = AuthCache.getNetworkType(context);
					if ("disabled".equals(networkType)){
						resultSender.dispatchResultCode(102101);
						loginChannel = "disabled";
					}else{
						loginChannel = AuthCache.chooseLoginChannel(context, networkType, logintype);
						if ("disabled".equals(loginChannel)){
							resultSender.dispatchResultCode(102205);
							loginChannel = "disabled";
						}
					}
				}else{/*非gba网络下无可用渠道, 终止*/
					resultSender.dispatchResultCode(102205);
					loginChannel = "disabled";
				}
			}
		}
		
		return loginChannel;
    }

    /**
     * 开启登录渠道
     *
     * @param sourceId 业务类型
     * @param isSipApp sip小号标示
     * @param username 用户名
     * @param loginChannel 登录渠道
     */
    final void openLoginChannel(String sourceId, String isSipApp, String username, String loginChannel) {
        Logger.info("key handleShake start, loginChannel is [" + loginChannel + "].");
        String appId = thread.params.getString("appid");
        String traceId = thread.params.getString("traceid");

        // The request values travel in a Bundle because GbaResultCallback needs them after the GBA
        // step to build its LoginResultHandler.
        if ("gba".equals(loginChannel)) {
            Bundle gbaParameter = new Bundle();
            gbaParameter.putString("sourceId", sourceId);
            gbaParameter.putString("isSipApp", isSipApp);
            gbaParameter.putString("username", username);
            gbaParameter.putString("loginChannel", loginChannel);
            GbaProxyManager gbaProxyManager = new GbaProxyManager();
            gbaProxyManager.startGbaProxy(context, new GbaResultCallback(this, gbaParameter), false);
        }else if ("wap".equals(loginChannel)){
        	// The data SIM slot replaces any earlier "simno", so LoginResultHandler records the
        	// slot this WAP authentication used.
        	thread.params.remove("simno");
        	int dataSimNo = GbaProxyManager.getDataSimSlot(context);
        	thread.params.putInt("simno", dataSimNo);
        	WapAuth wapAuth = new WapAuth(context, isSipApp, appId, dataSimNo, traceId);
        	wapAuth.authenticate(new LoginResultHandler(context, sourceId, isSipApp, username, loginChannel, thread));
        }else if ("wapInWifi".equals(loginChannel)){
        	thread.params.remove("simno");
        	int dataSimNo = GbaProxyManager.getDataSimSlot(context);
        	thread.params.putInt("simno", dataSimNo);
        	WapNetworkAuth wapNetAuth = new WapNetworkAuth(context, isSipApp, appId, dataSimNo, traceId);
        	wapNetAuth.authenticate(new LoginResultHandler(context, sourceId, isSipApp, username, loginChannel, thread));
        }else if ("datasms".equals(loginChannel)){
        	/*指令39且指定了卡槽时, 先检查该卡槽, 不满足则直接放弃*/
        	OperatorUtils operatorUtils = new OperatorUtils(context);
        	// Example: commandid 39 with simno 1 ends the attempt at once when
        	// isMobileImsiAtSlot(1) is false; without a "simno" key the slot check is skipped.
        	if (thread.params.getInt("commandid") == 39 
        			&& thread.params.containsKey("simno")
        			&& !operatorUtils.isMobileImsiAtSlot(thread.params.getInt("simno"))){
        		resultSender.onAutoLoginFailed(null);
        	}else{
        		if (thread.params.getBoolean("dualSimDefault")){
        			// 使用参数中已指定的卡槽
        			int simNo = thread.params.getInt("simno");
        			DataSmsTask task = new DataSmsTask(context, isSipApp, appId, traceId);
            		task.authenticate(new LoginResultHandler(context, sourceId, isSipApp, username, "datasms", thread), simNo);
        		}else{
        			int simNo = GbaProxyManager.getDefaultSimSlot(context);
        			thread.params.remove("simno");
        			thread.params.putInt("simno", simNo);
        			// Slot 0 uses DataSmsAuth, a positive slot uses DataSmsTask with that slot and
        			// the fixed channel name "datasms", and a negative slot ends as an auto-login
        			// failure.
        			if (simNo == 0){
        				DataSmsAuth dataSmsAuth = new DataSmsAuth(context, isSipApp, appId, traceId);
            			dataSmsAuth.authenticate(new LoginResultHandler(context, sourceId, isSipApp, username, loginChannel, thread));
        			}else if (simNo > 0){
        				DataSmsTask task = new DataSmsTask(context, isSipApp, appId, traceId);
        				task.authenticate(new LoginResultHandler(context, sourceId, isSipApp, username, "datasms", thread), simNo);
        			}else{/*无法确定卡槽*/
        				resultSender.onAutoLoginFailed(null);
        			}
        		}
        	}
        }else if ("mannal".equals(loginChannel)){
        	// For isSipApp "2" no username JSON is passed to onAutoLoginFailed, otherwise the
        	// cached usernames are; any other loginChannel value starts nothing.
        	if ("2".equals(isSipApp)){
        		resultSender.onAutoLoginFailed(null);
        	}else{
        		resultSender.onAutoLoginFailed(AuthCache.getUsernameJson(context));
        	}
        }
    }
}
