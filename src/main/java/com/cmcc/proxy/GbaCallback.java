package com.cmcc.proxy;

import android.os.Bundle;

/**
 * Receives the outcome of a GBA bootstrap: "success", and on success the btid.
 */
public interface GbaCallback {

    /**
     * The bundle comes from GbaProxyManager.newSuccessResult or newFailureResult.
     */
    void onResult(Bundle result);
}
