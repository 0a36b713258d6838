/*
 * Runs the GBA bootstrap as an Android service. GBAInitialize makes two requests to the configured
 * server, each a single Authorization header starting with GBA_BS. The first sends the default
 * IMSI and expects a nonce. The second is sent only from the first one's callback and carries the
 * IMSI, the nonce and the SIM's answer to it, expecting a btid and lifetime. A missing IMSI, a
 * code other than 103000 or a missing field ends the session with a failure result.
 */
package com.cmcc.proxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.sso.config.ConfigReader;
import com.cmcc.sso.utils.HttpRequest;
import com.cmcc.sso.utils.Logger;
import com.cmcc.sso.utils.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The GBA bootstrap: asks the server for a challenge for the data SIM's IMSI, has the SIM answer
 * it (TelephonyManager.getIccAuthentication) and sends the answer back for a btid.
 */
public class GbaProxyService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; GbaHelper reads it to tell whether the service
     * runs.
     */
    public static GbaProxyService instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, GbaProxyService.class));
    }

    public void GBAInitialize(boolean forceBootstrap, final GbaSession session) {
        final Context context = session.getContext();
        final String imsi = GbaProxyManager.getDefaultImsi(context);
        if (TextUtils.isEmpty(imsi)) {
            session.onResult(GbaProxyManager.newFailureResult());
            return;
        }
        request(context, "imsi=\"" + imsi + "\"", new ResultCallback() {
            @Override
            public void onResult(Map challenge, String body) {
                String nonce = field(challenge, "nonce");
                if (nonce == null) {
                    session.onResult(GbaProxyManager.newFailureResult());
                    return;
                }
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM answers the server's nonce through USIM EAP-AKA authentication, and its
                // reply goes back unchanged as res.
                String res = tm.getIccAuthentication(TelephonyManager.APPTYPE_USIM,
                        TelephonyManager.AUTHTYPE_EAP_AKA, nonce);
                request(context, "imsi=\"" + imsi + "\",nonce=\"" + nonce + "\",res=\"" + res + "\"",
                        new ResultCallback() {
                            @Override
                            public void onResult(Map answer, String body) {
                                String btid = field(answer, "btid");
                                session.onResult(btid == null ? GbaProxyManager.newFailureResult()
                                        : GbaProxyManager.newSuccessResult(btid, field(answer, "lifetime")));
                            }
                        });
            }
        });
    }

    private static void request(Context context, String params, ResultCallback callback) {
        Map headers = new HashMap();
        headers.put("Authorization", "GBA_BS " + params);
        new HttpRequest(ConfigReader.getServerUrl(context), headers, null, callback).send();
    }

    /** A value of the answer's auth-info header, when the server answered 103000. */
    private static String field(Map headers, String key) {
        if (headers == null || !"103000".equals(headers.get("resultCode"))) {
            Logger.warn("gba bootstrap refused: " + (headers == null ? null : headers.get("resultCode")));
            return null;
        }
        Map info = GbaProxyManager.parseParamMap((String) headers.get("Authentication-Info"));
        return info == null ? null : (String) info.get(key);
    }
}
