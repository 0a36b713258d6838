package com.cmcc.sso.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Names, digests and file reads used by the key store, the config files and the updater.
 */
public final class Base64Utils {

	/** URL-safe unpadded Base64 of the UTF-8 text: usable as a file name and inside XML tag names. */
	public static String encode(String text) {
		try {
			// Null when encoding fails.
			return CodecUtils.encode(text.getBytes("utf-8"));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** MD5 of the text in URL-safe Base64, prefixed so that it starts with a letter. */
	public static String md5(String text) {
		// MD5 is 16 bytes, i.e. 22 unpadded Base64 characters, so the result is 23 characters
		// long. getBytes uses the default charset, which is UTF-8 on Android.
		return "M" + CodecUtils.encode(digest("MD5", text.getBytes()));
	}

	/** MD5 of the text in lower-case hex. */
	public static String md5Hex(String text) {
		// 16 digest bytes give 32 hex characters.
		return LogUtils.bytesToHex(digest("MD5", text.getBytes())).toLowerCase();
	}

	/** MD5 of the file's bytes in lower-case hex, or null when it cannot be read. */
	public static String getFileHash(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[4096];
			int n;
			// Stops at end of file, where read returns -1.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			// The same form as md5Hex, so the two can be compared as strings.
			return LogUtils.bytesToHex(md.digest()).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A mobile number of 11 digits starting with 1, or an e-mail address. */
	public static boolean isValidUsername(String username) {
		return username != null
				&& (username.matches("1\\d{10}") || username.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"));
	}

	public static String readFileContent(File file) {
		try (InputStream in = new FileInputStream(file)) {
			// Sized from file.length(). A file that grows meanwhile is cut at that size; a shorter
			// read keeps only the bytes read.
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			// Decoded from the bytes actually read (off), so a short read adds no zero characters.
			return new String(data, 0, off, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The signature shipped beside a file, as "<name>.sign". */
	public static String readSignatureFile(Context context, File file) {
		// context is not used. A missing ".sign" file gives null.
		String signature = readFileContent(new File(file.getPath() + ".sign"));
		// Trimmed so a trailing newline does not take part in the comparison.
		return signature == null ? null : signature.trim();
	}
}
