package com.cmcc.proxy;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Starts the GBA service and tells whether GBA can be used now.
 */
public final class GbaHelper {

    public static void init(Context context) {
        // Starts the service only when none is running. A failed start is printed and leaves
        // isGbaAvailable false.
        if (GbaProxyService.instance == null) {
            try {
                context.startService(new Intent(context, GbaProxyService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The service runs, and the data SIM is a ready CMCC SIM.
     */
    public static boolean isGbaAvailable(Context context) {
        // instance is set only in onCreate, so the service may not count yet right after init.
        if (GbaProxyService.instance == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY
                && GbaProxyManager.getSimCardType(context, GbaProxyManager.getDataSimSlot(context)) == 1;
    }
}
