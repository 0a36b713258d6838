/*
 * Turns the HTTP response of a log upload into a Bundle and hands it to the auth-layer listener
 * once per onResult call.
 */
package com.cmcc.sso.utils;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

final class UploadCallback implements ResultCallback
{

	private LogUploader uploader;
	private com.cmcc.sso.auth.ResultCallback listener;

	UploadCallback(LogUploader uploader, com.cmcc.sso.auth.ResultCallback listener) 
	{
		super();
		this.uploader = uploader;
		this.listener = listener;
	}




	@Override
	public final void onResult(Map headers, String responseStr) {
		Bundle bundle = new Bundle();
		
		if (null == uploader.logs)
		{
			// Flagged only when the uploader's logs field is null.
			bundle.putBoolean("checkuploadconfig", true);
		}
		
		if (null == responseStr)
		{
			Logger.info("log upload response is null");
			bundle.putInt("resultCode", 102102);
			listener.onResult(bundle);
		}
		else
		{
			//解析响应字符串，解析失败时按空对象处理
			JSONObject json;
			try 
			{
				json = new JSONObject(responseStr);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				json = new JSONObject();
			}
			// Unparsable text was replaced by an empty object, so it, a null response and a
			// missing resultCode all report 102102, with config defaulting to empty.
			int resultCode = json.optInt("resultCode", 102102);
			String config = json.optString("config", "");
			bundle.putInt("resultCode", resultCode);
			bundle.putString("config", config);
			listener.onResult(bundle);
		}
	}
}
