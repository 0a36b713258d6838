package com.cmcc.sso.utils;

import android.content.Context;

import com.cmcc.sso.authn.ValueResolver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One try of XmlConfigStore's write of one value under the file lock: a failed try adds one
 * character to the buffer, a successful one enough to end the loop.
 */
final class ValueWriteTask implements ValueResolver {

	private StringBuffer buffer;
	private Context context;
	private boolean encrypted;
	private String key;
	private String value;
	private String filePath;

	ValueWriteTask(StringBuffer buffer, Context context, boolean encrypted, String key, String value, String filePath) {
		this.buffer = buffer;
		this.context = context;
		this.encrypted = encrypted;
		this.key = key;
		this.value = value;
		this.filePath = filePath;
	}

	@Override
	public final Object resolve(String content) {
		// A missing file is handed over as "" and nothing is written back: writeMap creates it
		// and the next try writes the content.
		boolean existed = new File(filePath).exists();
		if (content == null) {
			buffer.append("F");
			return null;
		}
		Map map = XmlConfigStore.parseXml(context, content, encrypted);
		if (map == null) {
			map = new HashMap();
		}
		map.put(key, value == null ? "" : value);
		String xml = XmlConfigStore.writeMap(context, filePath, map);
		buffer.append(existed ? "DONE" : "F");
		return xml;
	}
}
