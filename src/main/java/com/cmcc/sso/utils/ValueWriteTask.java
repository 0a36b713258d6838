package com.cmcc.sso.utils;

import android.content.Context;

/**
 * One try of XmlConfigStore's write of one value under the file lock: an update whose new value
 * is the given one.
 */
final class ValueWriteTask extends MapWriteTask {

	ValueWriteTask(StringBuffer buffer, Context context, boolean encrypted, String key, String value, String filePath) {
		// A null value is stored as an empty string. The resolver never returns null, so every try
		// writes, and info goes to a throwaway buffer.
		super(buffer, context, encrypted, key, new StringBuffer(), stored -> value == null ? "" : value, filePath);
	}
}
