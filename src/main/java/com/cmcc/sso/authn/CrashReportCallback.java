/*
 * Receives the result of the crash log upload and only logs its resultCode; the CrashReporter
 * argument is not stored.
 */
package com.cmcc.sso.authn;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.utils.Logger;

final class CrashReportCallback implements ResultCallback {

    CrashReportCallback(CrashReporter crashReporter) {
    }

    @Override
    public final void onResult(Bundle bundle) {
        Logger.debug("update crash event result: " + bundle.getInt("resultCode"));
    }
}
