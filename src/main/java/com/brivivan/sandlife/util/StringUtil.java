/*
 * Thin wrappers that keep blank checks in one place by delegating to Sps.isBlank.
 */
package com.brivivan.sandlife.util;

import com.brivivan.sps.Sps;

public class StringUtil {

	/** 同 Sps.isBlank: null、空、"null" 或全为空白 */
	public static boolean isBlank(String str) {
		return Sps.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return !Sps.isBlank(str);
	}
}
