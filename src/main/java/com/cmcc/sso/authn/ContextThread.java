/*
 * Thread that keeps an Android Context and, when built with one, installs a CrashReporter as its
 * uncaught exception handler so its crashes can be reported.
 */
package com.cmcc.sso.authn;

import android.content.Context;

/**
 * Thread that keeps a context and reports its uncaught exceptions.
 */
public class ContextThread extends Thread {

    public Context context = null;

    /**
     * Leaves context null and keeps the default exception handler.
     */
    public ContextThread() {
        super();
    }

    public ContextThread(Context ctx) {
        super();
        context = ctx;
        installExceptionHandler(ctx);
    }

    public ContextThread(Context ctx, Runnable r) {
        super(r);
        context = ctx;
        installExceptionHandler(ctx);
    }

    private void installExceptionHandler(Context ctx) {
        setUncaughtExceptionHandler(new CrashReporter(this, ctx));
    }
}
