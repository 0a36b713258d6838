/*
 * Caches each authentication result as a log entry and uploads cached logs in batches. report
 * stores the bundle through LogCache, then startLogUpload loads the upload limits and runs a
 * LogUploadRunnable on a ContextThread. uploadLogs picks logs by network type and hands them to a
 * LogUploader, whose LogUploadCallback writes the outcome back into LogCache and may call
 * uploadLogs again, so batches keep going until none are taken.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;

import java.util.Date;

import org.json.JSONArray;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.authn.ContextThread;
import com.cmcc.sso.utils.LogCache;
import com.cmcc.sso.utils.LogUploader;
import com.cmcc.sso.utils.Logger;

/**
 * 认证日志上传<br>
 * 日志上传的前提：移动网络下受当天上传配额限制，每次最多读取5条日志上传<br>
 *
 */
public final class AuthnResultReporter {
	Context context;
	static Thread uploadThread = null;

	AuthnResultReporter(Context context, BusinessThread thread){
		this.context = context;
	}
	
	/**
	 * 缓存本次结果的日志，并启动日志上传
	 *
	 * @param bundle 结果
	 */
	final void report(Bundle bundle) {
		LogCache.cacheLogFromBundle(context, bundle);
		startLogUpload(bundle);
	}

	final void uploadLogs() {
		int networkType = GbaProxyManager.getNetworkType(context);
		
		boolean uploadCondition = false;
		JSONArray logs = null;
		// On the mobile data network (type 4) the remaining daily quota caps the batch: a quota of
		// 3 takes 3 logs, a quota of 12 takes 5.
		if (networkType == 4){
			// 移动网络（数据网络），需要考虑当天上传次数
			int remainingQuota = LogCache.getRemainingUploadQuota(context);
			Logger.debug("allow upload today in mobile net: " + remainingQuota);
			if (remainingQuota > 0){
				uploadCondition = true;
				// 只允许上传的日志最多是5条
				logs = LogCache.takeCachedLogs(context, remainingQuota > 5 ? 5 : remainingQuota, false, new Date());
			}
			
			// When the quota yields nothing, logs returned by takeLogsForUpload are still sent
			// without checking the quota.
			if (logs == null || logs.length() <= 0){
				JSONArray forcedLogs = LogCache.takeLogsForUpload(context);
				if (forcedLogs != null && forcedLogs.length() > 0){
					Logger.debug("starting force uploading...");
					uploadCondition = true;
					logs = forcedLogs;
				}
			}
		}else if (networkType == 2){
			uploadCondition = true;
			logs = LogCache.takeCachedLogs(context, 5, false, null);
		}
		
		// Any network type other than 4 or 2 leaves uploadCondition false, so nothing is sent and
		// the cache stays as it is.
		if (!uploadCondition){
			Logger.debug("log upload condition is not reached..., network type: "+ networkType);
		}else{
			if (logs != null && logs.length() > 0){
				Logger.debug("log count for upload: " + logs.length());
				LogUploader uploader = new LogUploader(context, logs);
				uploader.uploadLog(new LogUploadCallback(this, logs));
			}
		}
	}

	/**
	 * 不带日志请求，仅检查上传配置
	 */
	final void checkUploadConfig() {
		new LogUploader(context, null).uploadLog(new UploadConfigCallback(this));
	}

    /**
     * 读取日志上传配置，并启动日志上传线程
     *
     * @param taskInfo 任务参数
     */
    final void startLogUpload(Bundle taskInfo){
		try {
			LogCache.loadLimits(context);
		} catch (Exception e) {
			Logger.error("read log upload config failed....");
		}
		
		new ContextThread(context, new LogUploadRunnable(this, taskInfo)).start();
    }
}
