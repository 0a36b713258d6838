package com.cmcc.proxy;

import android.os.Bundle;

/**
 * Hands the GBA service's result to its manager.
 */
final class DefaultGbaCallback implements GbaCallback {

    private final GbaProxyManager manager;

    /**
     * Every result, success or failure, is passed on to the manager unchanged.
     */
    DefaultGbaCallback(GbaProxyManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Bundle result) {
        manager.onGbaResult(result);
    }
}
