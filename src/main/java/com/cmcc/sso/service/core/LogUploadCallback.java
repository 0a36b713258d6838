/*
 * Handles the server's answer to a log upload. The returned config is applied first in every case;
 * then a config-only check stops there, code 103000 counts the sent logs and may start the next
 * batch, and any other code puts the sent logs back into the cache so they are retried later.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import org.json.JSONArray;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.utils.LogCache;
import com.cmcc.sso.utils.Logger;

/**
 * sso日志上传结果回调<br>
 *
 */
final class LogUploadCallback implements ResultCallback{

	private AuthnResultReporter owner;
	private JSONArray logs;

	LogUploadCallback(AuthnResultReporter owner, JSONArray logs){
		this.owner = owner;
		this.logs = logs;
	}
	
	@Override
	public final void onResult(Bundle data) {
		int networkType = GbaProxyManager.getNetworkType(owner.context);
		int code = data.getInt("resultCode");
		Logger.debug("LOG UPLOAD RESULT: " + code);
		
		String uploadConfig = data.getString("config");
		LogCache.applyUploadConfig(owner.context, uploadConfig);
		
		if (data.containsKey("checkuploadconfig")){/*检查启动上传配置，不上传日志*/
			Logger.debug("Check upload config finished.... ");
		}else if (103000 == code){
			
			// Only uploads on the mobile network count against the daily quota that
			// AuthnResultReporter.uploadLogs reads.
			if (networkType == 4){
				// 移动网络上传成功，记录上传的日志条数
				LogCache.recordUploadedCount(owner.context, logs.length());
			}
			
			if (LogCache.isNormalLogEnabled(owner.context)){
				owner.uploadLogs();
			}
		}else{/*fail, put the log back*/
			LogCache.cacheLogs(owner.context, logs);
		}
	}
}
