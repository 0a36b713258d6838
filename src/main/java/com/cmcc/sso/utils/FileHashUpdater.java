/*
 * Rewrites the config file's JSON array text so the entry for one file carries its current hash.
 * It serves as a lockedAccess callback, whose return value is written back. Each FILE_HASH entry
 * holds the encoded path, "___" and the hash. A parse or encoding error returns null, so nothing
 * is written.
 */
package com.cmcc.sso.utils;

import android.text.TextUtils;

import com.cmcc.sso.authn.ValueResolver;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileHashUpdater implements ValueResolver {

	private File file;
	private String fileHash;

	FileHashUpdater(File file, String fileHash) {
		super();
		this.file = file;
		this.fileHash = fileHash;
	}

	@Override
	public final Object resolve(String s) {
		String updated = null;
		try {
			JSONArray jsArray;
			if(TextUtils.isEmpty(s)) {
				jsArray = new JSONArray();
			}else {
				jsArray = new JSONArray(s);
			}
			String hashKey = CodecUtils.encode(this.file.getPath().getBytes("utf-8"));
			// Example: with key K and hash new, [{"FILE_HASH":"K___old"}] becomes
			// [{"FILE_HASH":"K___new"}]. Text without K gets a new entry appended, and empty text
			// gives a one-entry array.
			if((s != null) && (s.contains(hashKey))){
				for(int i = 0; i < jsArray.length(); ++i) {
					JSONObject jsObj = jsArray.getJSONObject(i);
					if(jsObj.optString("FILE_HASH").contains(hashKey)) {
						jsObj.put("FILE_HASH", hashKey + "___" + this.fileHash);
					}
				}
			}else {
				JSONObject jsObj = new JSONObject();
				jsObj.put("FILE_HASH", hashKey + "___" + this.fileHash);
				jsArray.put(jsObj);
			}

			updated = jsArray.toString();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return updated;
	}
}
