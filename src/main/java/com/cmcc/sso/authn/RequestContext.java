/*
 * Pairs a request bundle with the TokenListener for its result; JsonRequest.fillFromContext reads
 * commandid and nextcommandid from this bundle.
 */
package com.cmcc.sso.authn;

import android.os.Bundle;

import com.cmcc.sso.sdk.auth.TokenListener;
import com.cmcc.sso.utils.Logger;

/**
 * Holds the request parameters and the listener of an invocation.
 */
public final class RequestContext {

    private Bundle params;
    private TokenListener listener;

    public RequestContext(Bundle params, TokenListener listener) {
        Logger.debug("reference ssoservice in AuthnHelperCore: " + TokenListener.class.getCanonicalName());
        this.params = params;
        this.listener = listener;
    }

    public final Bundle getParams() {
        return params;
    }

    /**
     * The argument is ignored; params becomes null, so later getParams calls return null.
     */
    public final void clearParams(Bundle bundle) {
        params = null;
    }

    /**
     * The argument is ignored; getListener returns null afterwards.
     */
    public final void clearListener(TokenListener tokenListener) {
        listener = null;
    }

    public final TokenListener getListener() {
        return listener;
    }
}
