/*
 * Sends a batch of cached log records to the configured upload URL. convertLogTimes rewrites each
 * record's requestTime and responseTime through LogUtils.normalizeTime. uploadLog wraps the result
 * in a header and a body. The header holds an RSA signature over msgid@systemtime, plus the msgid
 * and the time. The body's log field holds the records as a JSON string. It posts this with an
 * UploadCallback that wraps the caller's callback.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.sdk.auth.AuthnConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: LogUploader.java
 * Description: 日志上传器
 */
public final class LogUploader {
	private Context context = null;
	JSONArray logs = null;

	//记录日志上传的列表
	public LogUploader(Context context, JSONArray logs) {
		this.context = context;
		this.logs = logs;
	}

	//转换日志到服务器接收条件
	private JSONArray convertLogTimes() {
		JSONArray logDateList = new JSONArray();
		if(this.logs != null) {
			for(int i = 0; i < this.logs.length(); ++i) {
				try {
					JSONObject log = this.logs.getJSONObject(i);
					String requestDate = log.optString("requestTime");
					String respondDate = log.optString("responseTime");
					// The JSONObjects inside logs are changed in place; a record that throws is
					// printed and left out of the result.
					log.put("requestTime", LogUtils.normalizeTime(requestDate));
					log.put("responseTime", LogUtils.normalizeTime(respondDate));
					logDateList.put(log);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return logDateList;
	}

	//将日志的内容组装、设置签名后上传
	public final void uploadLog(ResultCallback resultCallback) {
		JSONArray convertedLogs = this.convertLogTimes();
		String logContent = convertedLogs.toString();
		String msgid = LogUtils.randomUuid();
		String requestTime = LogUtils.formatCurrentTimestamp();
		// The signature covers only the message id and timestamp joined by "@", not the log
		// content.
		byte[] signBytes = RSAUtil.getInstance(this.context).sign((msgid + "@" + requestTime).getBytes());
		String msgsign = CodecUtils.encode(signBytes);
		JSONObject uploadJson = new JSONObject();
		if(this.logs != null) {
			try {
				JSONObject header = new JSONObject();
				header.put("sign", msgsign);
				header.put("msgid", msgid);
				header.put("systemtime", requestTime);
				uploadJson.put("header", header);
				JSONObject body = new JSONObject();
				// The array is serialized first, so the body carries JSON text inside a JSON
				// string field.
				body.put("log", logContent);
				uploadJson.put("body", body);
			} catch (Exception e) {
				e.printStackTrace();
				Bundle result = new Bundle();
				result.putInt("resultCode", AuthnConstants.CLIENT_CODE_UNKNOWN_ERROR);
				resultCallback.onResult(result);
				return;
			}

			Logger.debug("UPLOAD LOG CONTENT: " + uploadJson.toString());
		}

		UploadCallback callback = new UploadCallback(this, resultCallback); 
        String url = ConfigReader.getLogUploadUrl(context); 
        // With null logs, signing still runs but a single space is posted instead of JSON.
        String postContent = logs == null?" ":uploadJson.toString(); 
        HttpRequest request = new HttpRequest(url, null, postContent, callback); 
        request.send(); 
	}
}
