package com.chinaMobile.smsmm;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the app's mobile agent, outside code that an app bundles and the SDK starts by
 * reflection after a sign-in: it only records each start, as {app id, channel}.
 */
public final class MobileAgent {

	public static final List<String[]> starts = new CopyOnWriteArrayList<>();

	public static void init(Context context, String appId, String channel) {
		starts.add(new String[] {appId, channel});
	}
}
