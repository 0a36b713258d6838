package com.cmcc.sso.authn;

public final class ResultHolder {
    /**
     * Static, so the data SIM id is shared by all instances and by every thread; -1 means not yet set.
     */
    private static int dataSimId = -1;
    private String imsi;
    private String subId;

    public static void setDataSimId(int value) {
        dataSimId = value;
    }
    
    public static int getDataSimId() {
        return dataSimId;
    }

    public final String getImsi() {
        return imsi;
    }

    public final void setImsi(String value) {
        imsi = value;
    }

    public final String getSubId() {
        return subId;
    }

    public final void setSubId(String value) {
        subId = value;
    }
}
