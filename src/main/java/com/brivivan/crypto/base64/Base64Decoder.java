/*
 * Decodes standard Base64 text; malformed input throws IllegalArgumentException.
 */
package com.brivivan.crypto.base64;

import java.util.Base64;

public class Base64Decoder {

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
