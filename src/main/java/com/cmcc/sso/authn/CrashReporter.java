/*
 * Handles an uncaught exception on a ContextThread. It prints the trace and, only when LogCache
 * reports crash logging enabled for the context, builds a one-element JSON array describing the
 * thread, exception, SDK version, OS level and device. It then hands the array to LogUploader,
 * with a CrashReportCallback that logs the result.
 */
package com.cmcc.sso.authn;

import android.content.Context;
import android.os.Build;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.utils.LogCache;
import com.cmcc.sso.utils.LogUploader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uncaught exception handler.
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Context context;
    private ContextThread owner;

    CrashReporter(ContextThread ownerThread, Context context) {
        owner = ownerThread;
        this.context = context;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        if (LogCache.isCrashLogEnabled(context)) {
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            StringBuffer sb = new StringBuffer();
            StackTraceElement stacks[] = ex.getStackTrace();
            // Each frame gets a leading newline, so a two-frame trace becomes "\nframe1\nframe2".
            for (int i = 0; i < stacks.length; i++) {
                sb.append("\n" + stacks[i].toString());
            }
            try {
                obj.put("threadName", thread.getName());
                obj.put("threadId", thread.getId());
                obj.put("message", ex.getMessage());
                obj.put("stack", sb.toString());
                obj.put("sdkversion", SdkInfo.SDK_VERSION);
                obj.put("os", "AndroidV" + Build.VERSION.SDK_INT);
                obj.put("dev_model", "" + Build.MODEL);
                // The device id is read through the owner thread's context; ContextThread sets
                // that field and this handler's context from the same argument.
                obj.put("Phone_ID", "" + GbaProxyManager.getAndroidId(owner.context));
                array.put(obj);
            } catch (Exception e) {
                e.printStackTrace();
                // If any field cannot be put into the JSON object, nothing is uploaded.
                return;
            }
            new LogUploader(owner.context, array).uploadLog(new CrashReportCallback(this));
        }
    }
}
