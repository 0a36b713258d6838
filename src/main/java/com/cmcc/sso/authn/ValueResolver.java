package com.cmcc.sso.authn;

/**
 * Resolves a value for a key.
 */
public interface ValueResolver {

    /**
     * Resolve method.
     * 
     * @param key the key to resolve
     * @return the value for this key
     */
    public Object resolve(String key);
}
