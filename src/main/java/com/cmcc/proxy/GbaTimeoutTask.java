package com.cmcc.proxy;

import com.cmcc.sso.utils.Logger;

import java.util.TimerTask;

/**
 * Ends a GBA bootstrap that has not answered in time as a failure.
 */
final class GbaTimeoutTask extends TimerTask {

    private final GbaProxyManager manager;

    GbaTimeoutTask(GbaProxyManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Logger.warn("gba bootstrap timed out");
        // Takes the same path as a real result, with a failure bundle.
        manager.onGbaResult(GbaProxyManager.newFailureResult());
    }
}
