/*
 * Holds the context and callback of one bootstrap. The active flag is read and written under the
 * session's lock, so every thread sees the latest value; onResult passes straight to the callback.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.os.Bundle;

/**
 * One GBA bootstrap: active until its result or its time-out is taken.
 */
public final class GbaSession {

    private final Context context;
    private final GbaCallback callback;
    private boolean active;

    public GbaSession(Context context, GbaCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public void onResult(Bundle result) {
        callback.onResult(result);
    }
}
