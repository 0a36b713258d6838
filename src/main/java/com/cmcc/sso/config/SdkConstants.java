package com.cmcc.sso.config;

/**
 * Build-time switches of the SDK.
 */
public final class SdkConstants {

	/** Wap login on SIMs of other operators. */
	public static boolean supportNonCmccWap = false;

	/** Login with SIMs of other operators. */
	public static boolean allowNonCmcc = false;

	/** Treats every single SIM as a CMCC SIM. */
	public static boolean isDebug = false;

	/** "SYSTEM" loads the key store library by name from java.library.path; otherwise it is extracted from the assets. */
	public static String soLoadMode = "SYSTEM";

	/** Where the SDK runs; anything but "SYSTEM" cleans the authn cache after each callback. */
	public static String platform = "APP";

	/** Version of the bundled key store library. */
	public static String sdkVersion = "3.2.3.2";

	/** After each sign-in, tells the server that this phone is the user's master phone. */
	public static boolean masterPhoneEnabled = true;

	public static boolean mobileAgentEnabled = false;

	public static final String COMMON_PREFIX = "COMMON";

	/** https addresses go through HttpsThread. */
	public static boolean isHttpsEnabled() {
		// Always true, so every https address goes through HttpsThread; no flag or setting here
		// can turn that off.
		return true;
	}
}
