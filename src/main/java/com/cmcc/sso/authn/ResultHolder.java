package com.cmcc.sso.authn;

public final class ResultHolder {
    /**
     * Static, so the code is shared by all instances and by every thread; -1 means not yet set.
     */
    private static int code = -1;
    private String token;
    private String extra;

    public static void setCode(int value) {
        code = value;
    }
    
    public static int getCode() {
        return code;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String value) {
        token = value;
    }

    public final String getExtra() {
        return extra;
    }

    public final void setExtra(String str) {
        extra = str;
    }
}
