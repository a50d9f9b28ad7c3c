/*
 * Byte array helpers for hex text and concatenation.
 */
package com.brivivan.crypto.util;

public class ByteUtil {

	/** 大写十六进制, {0x0A, (byte)0xFF} gives "0AFF" */
	public static String bytes2Hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF maps negative bytes to 0..255, so (byte)0xFF gives ff instead of a
			// sign-extended string.
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append("0");
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	/** a 在前, b 在后 */
	public static byte[] union(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
