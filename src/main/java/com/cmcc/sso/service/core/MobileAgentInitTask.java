/*
 * Looks up a class by name through reflection and calls its static init(Context, String, String).
 * The arguments are the stored context, the appId and a fixed tag.
 */
package com.cmcc.sso.service.core;

import android.content.Context;

import com.cmcc.sso.utils.Logger;

import java.lang.reflect.Method;

final class MobileAgentInitTask implements Runnable {

	private Context context;

	private String appId;

	MobileAgentInitTask(LoginCoordinator owner, Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	@Override
	public final void run() {
		try {
			Class<?> clz = Class.forName("com.chinaMobile.smsmm.MobileAgent");
			if (clz != null) {
				Method method = clz.getMethod("init", Context.class, String.class, String.class);
				method.invoke(null, context, appId, "MobileMarket");
			} else {
				Logger.info("pull up mobile agent failed, not found...");
			}
		} catch (Exception e) {
			// Any failure, including a missing class or method, is printed and swallowed, so login
			// is not affected.
			e.printStackTrace();
		}
	}
}
