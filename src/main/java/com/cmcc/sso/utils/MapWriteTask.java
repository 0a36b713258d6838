package com.cmcc.sso.utils;

import android.content.Context;

import com.cmcc.sso.authn.ValueResolver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One try of XmlConfigStore's update of one value under the file lock: the resolver gets the
 * stored value and returns the one to store, which is also left in info. A failed try adds one
 * character to the buffer, a successful one enough to end the loop.
 */
class MapWriteTask implements ValueResolver {

	private StringBuffer buffer;
	private Context context;
	private boolean encrypted;
	private String key;
	private StringBuffer info;
	private ValueResolver resolver;
	private String filePath;

	MapWriteTask(StringBuffer buffer, Context context, boolean encrypted, String key, StringBuffer info,
			ValueResolver resolver, String filePath) {
		this.buffer = buffer;
		this.context = context;
		this.encrypted = encrypted;
		this.key = key;
		this.info = info;
		this.resolver = resolver;
		this.filePath = filePath;
	}

	@Override
	public final Object resolve(String content) {
		// This is read before the write, so a try that creates the file counts as failed and the
		// loop runs again over the written file.
		boolean existed = new File(filePath).exists();
		// Null content means the stored text could not be read, and nothing is written.
		if (content == null) {
			buffer.append("F");
			return null;
		}
		Map map = XmlConfigStore.parseXml(context, content, encrypted);
		// Unparsable or empty content starts a new map, so the file then holds only this key.
		if (map == null) {
			map = new HashMap();
		}
		Object newValue = resolver.resolve((String) map.get(key));
		// This is cleared first, so a null result leaves info empty.
		info.setLength(0);
		if (newValue == null) {
			buffer.append("DONE");
			return null;
		}
		info.append(newValue);
		map.put(key, newValue.toString());
		String xml = XmlConfigStore.writeMap(context, filePath, map);
		// The returned xml is the text that was written.
		buffer.append(existed ? "DONE" : "F");
		return xml;
	}
}
