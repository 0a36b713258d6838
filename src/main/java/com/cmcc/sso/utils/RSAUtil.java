package com.cmcc.sso.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

/**
 * RSA with the key material in sso_keys.properties: the SDK signs with its own private key, and
 * encrypts for the sign-in server and verifies its signatures with the server's public key.
 */
public final class RSAUtil {

	private static RSAUtil instance;

	private PrivateKey clientKey;
	private RSAPublicKey serverKey;

	private RSAUtil() {
		// If the resource or a key fails to load, the error is logged and the key stays null.
		// Calls then end in their catch, giving null or false.
		try (InputStream in = RSAUtil.class.getResourceAsStream("sso_keys.properties")) {
			Properties keys = new Properties();
			keys.load(in);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			clientKey = factory.generatePrivate(new PKCS8EncodedKeySpec(
					CodecUtils.decodeBase64(keys.getProperty("client.private"))));
			serverKey = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(
					CodecUtils.decodeBase64(keys.getProperty("server.public"))));
		} catch (Exception e) {
			Logger.error("loading rsa keys failed...");
			e.printStackTrace();
		}
	}

	/**
	 * The context is not used, and one instance serves every caller.
	 */
	public static synchronized RSAUtil getInstance(Context context) {
		if (instance == null) {
			instance = new RSAUtil();
		}
		return instance;
	}

	/**
	 * Encrypts the UTF-8 text for the server, block by block without random padding, so that the
	 * same text always gives the same Base64 result (the config file key is derived from it).
	 */
	public String encrypt(String text) {
		try {
			byte[] data = text.getBytes("utf-8");
			// This is one byte under what fits below the modulus, leaving room for the leading 1.
			// With a 2048-bit modulus it is 2047/8 - 1 = 254 data bytes per block.
			int blockSize = (serverKey.getModulus().bitLength() - 1) / 8 - 1;
			// Every block is written as this many bytes. With 2048 bits it is (2048 + 7) / 8 =
			// 256, so 600 bytes become 254 + 254 + 92, giving 3 × 256 = 768 bytes.
			int outSize = (serverKey.getModulus().bitLength() + 7) / 8;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int off = 0; off < data.length; off += blockSize) {
				byte[] block = new byte[Math.min(blockSize, data.length - off) + 1];
				block[0] = 1; // keeps leading zero bytes of the block
				System.arraycopy(data, off, block, 1, block.length - 1);
				byte[] c = new BigInteger(1, block).modPow(serverKey.getPublicExponent(), serverKey.getModulus()).toByteArray();
				byte[] fixed = new byte[outSize];
				int len = Math.min(c.length, outSize);
				// toByteArray can add a sign byte or give fewer bytes. This keeps the low outSize
				// bytes and pads the front with zeros.
				System.arraycopy(c, c.length - len, fixed, outSize - len, len);
				out.write(fixed);
			}
			return CodecUtils.encodeBase64(out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] sign(byte[] data) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(clientKey);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Checks a Base64 signature that the server made over the data. */
	public boolean verify(byte[] data, String sign) {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(serverKey);
			signature.update(data);
			return signature.verify(CodecUtils.decodeBase64(sign));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
