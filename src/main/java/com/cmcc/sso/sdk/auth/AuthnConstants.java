/*
 * Holds the login type names and the client result codes of the API; the codes are in the 102xxx
 * range, with 102000 for success and 102299 as the catch-all for unexpected failures.
 */
package com.cmcc.sso.sdk.auth;

/**
 * Login types and result codes of the client API.
 */
public final class AuthnConstants {

	public static final String LOGIN_TYPE_DEFAULT = "default";
	public static final String LOGIN_TYPE_GBA = "gba";
	public static final String LOGIN_TYPE_WAP = "wap";
	public static final String LOGIN_TYPE_DATASMS = "datasms";
	public static final String LOGIN_TYPE_MANUAL = "mannal";

	public static final int CLIENT_CODE_SUCCESS = 102000;
	public static final int CLIENT_CODE_PARAM_ERROR = 102203;
	public static final int CLIENT_CODE_UNKNOWN_ERROR = 102299;
}
