/*
 * Keeps a map of string settings in an XML file and mirrors every write to a backup path with _ex
 * inserted before the extension; any path containing _ex is handled in encrypted mode. Reads go
 * through readMapWithRetry, then readMap, then parseXml. Writes run lock-guarded tasks through
 * FileUtils.accessLocked, and writeMap produces the XML text. Plain entries are
 * CodecUtils-encoded, while encrypted entries are AES-encrypted with the key from initCipherKey
 * and covered by a whole-file digest element.
 */
package com.cmcc.sso.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.cmcc.proxy.GbaProxyManager;
import com.cmcc.sso.authn.ValueResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class XmlConfigStore {

	private static String cipherKey = "";
	/**
	 * Element name of the whole-file digest, derived once from a fixed string through
	 * Base64Utils.md5.
	 */
	private static final String fileHashTag = Base64Utils
			.md5("__ENC_FILE_HASH_TAG__");

	public static synchronized String getValue(Context context, String filePath,
			String key) {
		String result = null;
		// "map" is the root element's name, which parseXml skips, so it is refused along with
		// empty keys.
		if (TextUtils.isEmpty(key) || key.equals("map")) {
			return null;
		}

		Map map = readMapWithRetry(context, filePath);
		if (map.containsKey(key)) {
			result = (String) map.get(key);
		}

		return result;

	}

	public static synchronized String updateValue(Context context,
			String filePath, String key, ValueResolver function) {
		// The resolver runs against the primary file and again against the backup; only the
		// primary's outcome is returned.
		String path = backupPath(filePath);
		String value = writeValue(context, filePath, key, function);
		writeValue(context, path, key, function);
		return value;
	}

	private static synchronized Map readMapWithRetry(Context context, String filePath) {
		Map map = null;
		try {
			map = readMap(context, filePath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 读取失败时随机等待后重试，最多5次
			for (int i = 0; (map == null && i < 5); ++i) {
				long millis = (new Random()).nextInt(200) + 200;
				try {
					Thread.sleep(millis);
				} catch (Exception e) {
				}
				Logger.warn("read xml failed " + (i + 1)
						+ ", finally try again...");
				try {
					map = readMap(context, filePath);
				} catch (Exception e2) {
					e2.printStackTrace();
				} 
			}
			if (map == null) {
				Logger.error("empty xml...");
				map = new HashMap();
				return map;
			}
		}

		return map;

	}

	private static synchronized void initCipherKey(Context context) {
		// Built only while the field is empty: the IMSI list plus the joined IMEIs, with a fixed
		// fallback when both are empty. The result is then RSA-encrypted, Base64-encoded and cut
		// to its first 16 characters upper-cased; output shorter than 16 exits the process.
		if (TextUtils.isEmpty(cipherKey)) {
			cipherKey = cipherKey + GbaProxyManager.getImsiList(context);
			String imei = GbaProxyManager.joinImeis(context, "");
			cipherKey += imei;
			if (TextUtils.isEmpty(cipherKey)) {
				Logger.warn("init password failed...");
				cipherKey = "default_password";
			}
			cipherKey = RSAUtil.getInstance(context).encrypt(cipherKey);
			cipherKey = Base64Utils.encode(cipherKey);
			if (TextUtils.isEmpty(cipherKey) || cipherKey.length() < 16) {
				Logger.warn("init password failed...");
				System.exit(0);
			}
			cipherKey = cipherKey.substring(0, 16).toUpperCase();
		}
	}

	public static final synchronized void clearFile(String filePath) {
		String path = backupPath(filePath);
		FileUtils.lockedWrite(filePath, "");
		FileUtils.lockedWrite(path, "");
	}

	public static synchronized boolean putValue(Context context,
			String filePath, String key, String value) {
		String path = backupPath(filePath);
		// Only the primary write's success is returned; a failed backup write is only logged.
		boolean result = writeValueChecked(context, filePath, key, value);
		writeValueChecked(context, path, key, value);
		return result;
	}

	private static synchronized String writeValue(Context context,
			String filePath, String key, ValueResolver valueResolver) {
		boolean encrypted = isEncryptedPath(filePath);
		StringBuffer sb = new StringBuffer();
		StringBuffer info = new StringBuffer();
		// Each pass runs the task under the file lock with the shared buffers. The loop ends once
		// sb holds at least three characters, and exactly three is logged as failure.
		while (sb.length() < 3) {
			FileUtils.accessLocked(filePath, new MapWriteTask(sb, context, encrypted, key, info,
					valueResolver, filePath));
		}
		if (sb.length() == 3) {
			Logger.error("updating XML failed....");
		}
		return info.toString();
	}

	static synchronized String writeMap(Context context,
			String filePath, Map map) {
		initCipherKey(context);
		boolean encrypted = isEncryptedPath(filePath);

		Writer writer = new StringWriter();

		try {
			File file = new File(filePath);
			// Creates the file if it is absent but writes nothing to it; the XML is returned as
			// text for the caller to store.
			if (!file.exists()) {
				file.createNewFile();
			}

			XmlSerializer serializer = XmlPullParserFactory.newInstance()
					.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", Boolean.valueOf(true));
			serializer.startTag(null, "map");

			StringBuffer hashInput = new StringBuffer();

			for (String key : (Set<String>) map.keySet()) {
				if ((TextUtils.isEmpty(key))) {
					continue;
				}

				JSONObject json = new JSONObject();
				if (encrypted) {
					json.put("key", key);
					json.put("value", map.get(key));
				} else {
					json.put("key", CodecUtils.encode(key.getBytes()));
					String value = (String) map.get(key);
					json.put("value", CodecUtils.encode(value.getBytes()));
				}
				String fstr = json.toString();

				if (!TextUtils.isEmpty(fstr)) {
					if (encrypted) {
						fstr = GbaProxyManager.aesEncrypt(cipherKey, fstr);
					}
				}

				// Each entry is an element named TAG followed by Base64Utils.encode of the key,
				// holding the JSON text, which is encrypted in encrypted mode.
				String staKey = "TAG" + Base64Utils.encode(key);
				if (encrypted) {
					// The digest input is each element name followed by its stored,
					// still-encrypted text, in map order; parseXml rebuilds it in file order from
					// the raw text before decrypting.
					hashInput.append(staKey + fstr);
				}

				serializer.startTag(null, staKey);
				serializer.text(fstr);
				serializer.endTag(null, staKey);
			}

			// 加密文件额外写入整份内容的校验值
			if (encrypted) {
				String enc = Base64Utils.md5(hashInput.toString());
				enc = GbaProxyManager.aesEncrypt(cipherKey, enc);
				serializer.startTag(null, fileHashTag);
				serializer.text(enc);
				serializer.endTag(null, fileHashTag);
			}

			serializer.endTag(null, "map");

			try {
				serializer.endDocument();
			} catch (Exception e) {
				Logger.warn("file lock is released mannally for xml parser");
				serializer.endDocument();
			}
			serializer.flush();
			writer.flush();

		} catch (Exception e) {
			e.printStackTrace();

		}

		String result = writer.toString();
		if (result != null)
			result = result.trim();

		return result;
	}

	private static synchronized Map readMap(Context context, String filePath) {
		initCipherKey(context);
		Map map = new HashMap();
		boolean encrypted = isEncryptedPath(filePath);

		String content = FileUtils.readText(filePath);
		// The marker is compared by reference, so only FileUtils's own constant matches; one
		// re-read is tried before the map is reported as null.
		if (content == FileUtils.EMPTY_TAG) {
			content = FileUtils.readText(filePath);
		}

		if (content == FileUtils.EMPTY_TAG) {
			map = null;
		} else if (!TextUtils.isEmpty(content)) {
			map = parseXml(context, content, encrypted);
		}
		return map;
	}

	static synchronized Map parseXml(Context context, String xmlString, boolean encrypted) {
		initCipherKey(context);
		Map map = null;

		Map objMap = new HashMap();
		if (!TextUtils.isEmpty(xmlString)) {
			int objIndex = xmlString.indexOf('<');
			if (objIndex < 0) {
				Logger.warn("error xml string");
				return objMap;
			}
			// Anything before the first < is dropped so stray leading bytes do not break parsing;
			// text with no < gives an empty map.
			if (objIndex != 0)
				xmlString = xmlString.substring(objIndex);

			try {
				ByteArrayInputStream stringStream = new ByteArrayInputStream(
						xmlString.getBytes("utf-8"));
				XmlPullParser xmlParser = Xml.newPullParser();

				try {
					xmlParser.setInput(stringStream, "utf-8");
				} catch (Exception e) {
					Logger.warn("file lock is released mannally for xml parser");
					xmlParser.setInput(stringStream, "utf-8");
				}

				StringBuffer sb = new StringBuffer();
				String md5Value = null;

				for (int eventType = xmlParser.getEventType(), finished = 0; (eventType != XmlPullParser.END_DOCUMENT && finished == 0); 
						eventType = xmlParser.next()) {
					switch (eventType) {
					case XmlPullParser.START_TAG: 
						String tagKey = xmlParser.getName();
						if ("map".equals(tagKey)) {
							break;
						}
						String tagValue = xmlParser.nextText();

						if (tagKey.equals(fileHashTag)) {
							md5Value = tagValue;
							break;
						}

						if (encrypted) {
							sb.append(tagKey + tagValue);
						}

						if (!TextUtils.isEmpty(tagValue)) {
							if (encrypted) {
								tagValue = GbaProxyManager.aesDecrypt(cipherKey,
														tagValue);
							}

							if (!TextUtils.isEmpty(tagValue)) {
								JSONObject json = new JSONObject(tagValue);

								String key = json.getString("key");
								String value = json.getString("value");
								if (!TextUtils.isEmpty(key)) {
									if (!encrypted) {
										// Plain files store key and value encoded by CodecUtils,
										// so both are decoded back; encrypted values are used as
										// decrypted.
										key = new String(CodecUtils.decode(key));
										if (value != null) {
											value = new String(CodecUtils.decode(value));
										}
									}

									objMap.put(key, value);
								}
							}
						}
						break;

					case XmlPullParser.END_TAG:
						String endTagKey = xmlParser.getName();
						if ("map".equals(endTagKey)) {
							finished = 1;
						}
						break;

					default:
						break;
					}
				}

				// 校验加密文件内容与保存的校验值是否一致
				if (encrypted) {
					String sbStr = sb.toString();
					String md5Inner = Base64Utils.md5(sbStr);
					String md5Enc = GbaProxyManager.aesEncrypt(cipherKey, md5Inner);
					// The check passes only when re-encrypting the recomputed digest gives exactly
					// the stored text, or when that encryption returns null. A file without the
					// hash element fails, and failure leaves an empty map.
					if (md5Enc != null && !md5Enc.equals(md5Value)) {
						Logger.error("file hash match failed...");
						Logger.error("  CACHE MD5: " + md5Value);
						Logger.error("  CONTENT MD5: " + md5Enc);
					} else {
						map = objMap;
					}
				} else {
					map = objMap;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A parse or JSON error returns the entries gathered before it, with no digest
				// check.
				return objMap;
			}
			if (map == null)
				objMap = new HashMap();
		}

		return objMap;
	}

	private static synchronized boolean writeValueChecked(Context context,
			String filePath, String key, String value) {
		boolean writeResult = true;
		boolean encrypted = isEncryptedPath(filePath);
		StringBuffer buffer = new StringBuffer();
		while (buffer.length() < 3) {
			FileUtils.accessLocked(filePath, new ValueWriteTask(buffer, context, encrypted,
										key, value, filePath));
		}
		// Same three-character rule as writeValue: the loop waits for at least three characters,
		// and exactly three means the write failed.
		if (buffer.length() == 3) {
			Logger.error("Writing XML failed....");
			writeResult = false;
		}
		return writeResult;
	}

	private static boolean isEncryptedPath(String filePath) {
		boolean encrypted = false;
		if (TextUtils.isEmpty(filePath))
			encrypted = false;
		else
			encrypted = filePath.contains("_ex");
		return encrypted;
	}

	private static String backupPath(String path) {
		String backup = null;
		if (path == null)
			backup = null;
		else {
			int dot = path.lastIndexOf('.');
			// With no dot, or a dot only at index 0, _ex is appended; so config.xml becomes
			// config_ex.xml and .cfg becomes .cfg_ex.
			if (dot <= 0) {
				backup = path + "_ex";
			} else {
				backup = path.substring(0, dot) + "_ex."
						+ path.substring(dot + 1);
			}
		}
		return backup;
	}

}
