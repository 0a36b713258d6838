package com.cmcc.sso.utils;

import android.util.Base64;

/**
 * Base64 codecs: encode/decode in the URL-safe unpadded form, encodeBase64/decodeBase64 in the
 * standard form, both without line breaks.
 */
public final class CodecUtils {

	/**
	 * Text from encode must go back through decode. encodeBase64 output may hold '+', '/' and '=',
	 * which these flags do not take.
	 */
	private static final int URL_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, URL_FLAGS);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, URL_FLAGS);
	}

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
