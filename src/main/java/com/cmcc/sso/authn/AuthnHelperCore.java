/*
 * Pairs a request bundle with one of two callback kinds, an IPCCallback or a
 * SimpleQuickHttpRequest.Callback, chosen by the constructor used. Each constructor sets only its
 * own callback field, so the other getter returns null for that instance and callers must check
 * which one is set.
 */
package com.cmcc.sso.authn;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.utils.Logger;

/**
 * Holds the request bundle together with the callback that receives the result.
 */
public final class AuthnHelperCore {

    private Bundle bundle;
    private IPCCallback ipcCallback;
    private SimpleQuickHttpRequest.Callback quickCallback;

    public AuthnHelperCore(Bundle bundle, IPCCallback callback) {
        this.bundle = bundle;
        ipcCallback = callback;
        // Logs a class name only; it reads and changes no field.
        Logger.debug("reference ssoservice in AuthnHelperCore: " + IPCCallback.class.getCanonicalName());
    }

    public AuthnHelperCore(Bundle bundle, SimpleQuickHttpRequest.Callback callback) {
        this.bundle = bundle;
        quickCallback = callback;
        Logger.debug("reference ssoservice in AuthnHelperCore: " + IPCCallback.class.getCanonicalName());
    }

    public final Bundle getBundle() {
        return bundle;
    }

    public final IPCCallback getIpcCallback() {
        return ipcCallback;
    }

    public final SimpleQuickHttpRequest.Callback getQuickCallback() {
        return quickCallback;
    }
}
