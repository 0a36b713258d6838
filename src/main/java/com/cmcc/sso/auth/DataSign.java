package com.cmcc.sso.auth;

import com.cmcc.sso.authn.ValueResolver;

/**
 * Reads a stored sqn counter through ConfigStore.updateXmlValue and leaves it as it is.
 */
final class DataSign implements ValueResolver {

	@Override
	public Object resolve(String storedValue) {
		// Returns the stored string unchanged, so the counter keeps its stored form.
		return storedValue;
	}
}
