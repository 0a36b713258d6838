/*
 * Builds a JSON trace record of one SDK request. The command id in a RequestContext's bundle picks
 * a requestType name and copies a few bundle values into a request object, passing usernames and
 * passwords through LogUtils.maskMiddle. fillFromContext also adds SDK version, device id and
 * network type, and the setters supply trace id, times, app id, response and passid. toJson builds
 * a fresh object each call and writes only non-empty strings and non-null objects. A record can
 * also be parsed from a JSON string, which reads neither responseTime, response nor passid.
 */
package com.cmcc.sso.authn;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.config.SdkInfo;
import com.cmcc.sso.utils.CodecUtils;
import com.cmcc.sso.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps the input/output data into one JSON footprint.
 * <p>
 * It provides the method of filling itself from context.
 */
public final class JsonRequest {
    private String traceId = null;
    private String requestTime = null;
    private String responseTime = null;
    private String requestType = null;
    /**
     * Collects request-specific fields; created by applyCommand when not parsed from JSON.
     */
    private JSONObject request = null;
    /**
     * After setResponse this holds only resultCode.
     */
    private JSONObject response = null;
    private String appId = null;
    private String sdkVersion = null;
    private String deviceId = null;
    private String networkType = null;
    /**
     * Kept already encoded by setPassId and written under the key passid.
     */
    private String passId = null;

    public JsonRequest() {
    }

    /**
     * optString yields an empty string for a missing key, which toJson then omits; text that is
     * not a JSON object throws JSONException.
     */
    public JsonRequest(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        traceId = json.optString("traceId");
        requestTime = json.optString("requestTime");
        // The JSON key is lowercase appid, the same key toJson writes.
        appId = json.optString("appid");
        // Null when request is absent or not an object; applyCommand then creates a new one.
        request = json.optJSONObject("request");
        requestType = json.optString("requestType");
        sdkVersion = json.optString("sdkVersion");
        deviceId = json.optString("deviceId");
        networkType = json.optString("networkType");
    }

    // code is the command id taken from the request bundle
    private void applyCommand(int code, Bundle bundle) throws JSONException {
        // Created only when absent, so the command and next command both add to the same object;
        // an unknown code still leaves an empty request that toJson writes out.
        if (request == null) {
            request = new JSONObject();
        }

        // Codes without a case, including the -1 used for a missing commandid, change neither
        // requestType nor any request field.
        switch (code) {
            case 3:
                // A missing bundle key gives null, and JSONObject.put with a null value removes
                // the key instead of storing it.
                request.put("logintype", bundle.getString("logintype"));
                request.put("issipapp", bundle.getString("issipapp"));
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "getAccessToken";
                break;
            case 5:
                request.put("issipapp", bundle.getString("issipapp"));
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "getAccessTokenByPassword";
                break;
            case 6:
                request.put("issipapp", bundle.getString("issipapp"));
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "getAccessTokenBySmsCode";
                break;
            case 10:
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "registerUser";
                break;
            case 11:
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "resetPassword";
                break;
            case 12:
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "changePassword";
                break;
            case 13:
                request.put("busitype", bundle.getString("busitype"));
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "getSmsCode";
                break;
            case 2:
                request.put("packagename", bundle.getString("packagename"));
                requestType = "checkAppSign";
                break;
            case 17:
                request.put("busitype", bundle.getString("busitype"));
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "checkSmsCode";
                break;
            case 8:
                requestType = "changeAccount";
                break;
            case 7:
                requestType = "getAccountList";
                break;
            case 14:
                requestType = "cancelLogin";
                break;
            case 9:
                requestType = "cleanSso";
                break;
            case 36:
                requestType = "getSimInfo";
                break;
            case 35:
                requestType = "checkNetVersion";
                break;
            case 34:
                requestType = "checkCompatibility";
                break;
            case 33:
                requestType = "setConnectUrl";
                break;
            // Codes 1 and 15 both produce autoLogin.
            case 1:
                requestType = "autoLogin";
                break;
            case 4:
                request.put("issipapp", bundle.getString("issipapp"));
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "getAccessTokenBySelected";
                break;
            case 15:
                requestType = "autoLogin";
                break;
            case 16:
                requestType = "dataSmsForSelect";
                break;
            case 18:
                request.put("password", LogUtils.maskMiddle(bundle.getString("password")));
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "registerForRandom";
                break;
            case 37:
                requestType = "sendMessage";
                break;
            case 38:
                requestType = "dial";
                break;
            case 19:
                request.put("username", LogUtils.maskMiddle(bundle.getString("username")));
                requestType = "resetForRandom";
                break;
            case 39:
                // getInt gives 0 when simno is missing from the bundle.
                request.put("simno", bundle.getInt("simno"));
                request.put("issipapp", bundle.getString("issipapp"));
                requestType = "getTokenBySimId";
                break;
            default:
                break;
        }
    }

    /**
     * A failed put is printed and the partly filled object is still returned.
     */
    public final JSONObject toJson() {
        JSONObject cache = new JSONObject();

        try {
            if (!TextUtils.isEmpty(traceId)) {
                cache.put("traceId", traceId);
            }

            if (!TextUtils.isEmpty(requestTime)) {
                cache.put("requestTime", requestTime);
            }

            if (!TextUtils.isEmpty(responseTime)) {
                cache.put("responseTime", responseTime);
            }

            if (!TextUtils.isEmpty(requestType)) {
                cache.put("requestType", requestType);
            }

            if (request != null) {
                cache.put("request", request);
            }

            if (response != null) {
                cache.put("response", response);
            }

            if (!TextUtils.isEmpty(appId)) {
                cache.put("appid", appId);
            }

            if (!TextUtils.isEmpty(sdkVersion)) {
                cache.put("sdkVersion", sdkVersion);
            }

            if (!TextUtils.isEmpty(deviceId)) {
                cache.put("deviceId", deviceId);
            }

            if (!TextUtils.isEmpty(networkType)) {
                cache.put("networkType", networkType);
            }

            if (!TextUtils.isEmpty(passId)) {
                cache.put("passid", passId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cache;
    }

    /**
     * Sets the device fields, then applies the command and, if set, the next command; the second
     * call's requestType replaces the first while its fields join the same request object.
     */
    public final void fillFromContext(Context context, RequestContext requestContext) {
        sdkVersion = SdkInfo.SDK_VERSION;
        deviceId = GbaProxyManager.getAndroidId(context);
        int netType = GbaProxyManager.getNetworkType(context);
        // Network code 4 becomes mobile, 2 becomes wifi, and any other value disabled.
        if (netType == 4) {
            networkType = "mobile";
        } else if (netType == 2) {
            networkType = "wifi";
        } else {
            networkType = "disabled";
        }

        // The RequestContext must still hold its params, since clearParams sets them to null.
        Bundle bundle = requestContext.getParams();
        // Both ids default to -1 when absent; the next command runs only when positive, so 0 or -1
        // skips it.
        int commandCode = bundle.getInt("commandid", -1);
        int nextCommandCode = bundle.getInt("nextcommandid", -1);

        // An exception from either call is printed and the fields set before it remain.
        try {
            applyCommand(commandCode, bundle);
            if (nextCommandCode > 0) {
                applyCommand(nextCommandCode, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setTraceId(String value) {
        traceId = value;
    }

    /**
     * Keeps only resultCode as an int, replacing any earlier response; optInt gives 0 when it is
     * missing or not numeric.
     */
    public final void setResponse(JSONObject responseJson) {
        JSONObject cache = new JSONObject();
        try {
            cache.put("resultCode", responseJson.optInt("resultCode"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        response = cache;
    }

    public final void setRequestTime(String value) {
        requestTime = value;
    }

    public final void setResponseTime(String value) {
        responseTime = value;
    }

    public final void setAppId(String value) {
        appId = value;
    }

    public final void setPassId(String value) {
        // A null or empty value leaves any earlier passId in place; otherwise the string's bytes
        // in the platform default charset are encoded by CodecUtils before storing.
        if (!TextUtils.isEmpty(value)) {
            passId = CodecUtils.encode(value.getBytes());
        }

    }
}
