package com.cmcc.sso.utils;

/**
 * Common base of the SDK's static helper classes.
 */
public class BaseUtils {
}
