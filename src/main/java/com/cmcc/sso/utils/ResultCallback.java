package com.cmcc.sso.utils;

import java.util.Map;

/**
 * Title: ResultCallback.java
 * Description: 结果回调接口
 */
public interface ResultCallback {
	/**
	 * Receives request parameters and the raw result text; either may be null depending on the
	 * caller.
	 */
	void onResult(Map params, String result);
}
