package com.cmcc.sso.utils;

import java.util.Map;

/**
 * Title: ResultCallback.java
 * Description: 结果回调接口
 */
public interface ResultCallback {
	/**
	 * Receives the response headers and body text; both are null when the request failed, the body
	 * alone when it could not be read.
	 */
	void onResult(Map headers, String body);
}
