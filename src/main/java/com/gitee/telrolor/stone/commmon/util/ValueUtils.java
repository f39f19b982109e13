package com.gitee.telrolor.stone.commmon.util;

// Written here in place of the maker's stone library, which is not fetched: only what gatewayWeb calls.
public class ValueUtils {
	/**
	 * An object whose text is empty counts as null too, so "" gives true.
	 */
	public static boolean isNull(Object value) {
		return value == null || value.toString().isEmpty();
	}

	public static String isStringNull(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * Throws ClassCastException for a non-number. A Double such as 7.9 is truncated to 7.
	 */
	public static long isLongNull(Object value, long defaultValue) {
		return value == null ? defaultValue : ((Number) value).longValue();
	}
}
