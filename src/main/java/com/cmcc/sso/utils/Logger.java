/*
 * Gates android.util.Log output behind one static level. enable sets it to 0, so every debug,
 * info, warn and error call passes its level < Log.X check. disable restores 10, which is above
 * every Android priority, so nothing is logged. The one-argument overloads use the CMCC_SSO tag.
 */
package com.cmcc.sso.utils;

import android.util.Log;

public final class Logger {

    private static int VERBOSE_LEVEL = 0;

    private static int DEFAULT_LEVEL = 10;

    private static int level = DEFAULT_LEVEL;

    public static void enable() {
        level = VERBOSE_LEVEL;
    }

    public static void disable() {
        level = DEFAULT_LEVEL;
    }

    public static void debug(String msg) {
        debug("CMCC_SSO", msg);
    }

    public static void debug(String tag, String msg) {
        if (level < Log.DEBUG)
            Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        if (level < Log.ERROR) {
            Log.e(tag, msg, throwable);
        }
    }

    public static void info(String msg) {
        if (level < Log.INFO)
            Log.i("CMCC_SSO", msg);
    }

    public static void warn(String tag, String msg) {
        if (level < Log.WARN)
            Log.w(tag, msg);
    }

    public static boolean isEnabled()
    {
        // True after enable, since only disable and the initial value leave the level at 10.
        return level != DEFAULT_LEVEL;
    }

    public static void warn(String msg) {
        warn("CMCC_SSO", msg);
    }

    public static void error(String tag, String msg) {
        if (level < Log.ERROR)
            Log.e(tag, msg);
    }

    public static void error(String msg) {
        error("CMCC_SSO", msg);
    }

}
