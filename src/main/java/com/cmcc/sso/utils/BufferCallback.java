/*
 * Appends each non-null string it is handed to the shared StringBuffer and always returns null, so
 * lockedAccess writes nothing back.
 */
package com.cmcc.sso.utils;

import com.cmcc.sso.authn.ValueResolver;

final class BufferCallback implements ValueResolver {

	private StringBuffer buffer;

	BufferCallback(StringBuffer buffer) {
		super();
		this.buffer = buffer;
	}

	@Override
	public final Object resolve(String content) {
		if(content != null) {
			this.buffer.append(content);
		}
		return null;
	}
}
