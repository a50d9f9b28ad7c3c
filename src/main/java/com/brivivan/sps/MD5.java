/*
 * MD5 digest as text.
 */
package com.brivivan.sps;

import com.brivivan.crypto.util.ByteUtil;

import java.security.MessageDigest;

public class MD5 {

	/** text 按 charset 编码后的 MD5, 小写十六进制 */
	public static String getMD5(String text, String charset) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// bytes2Hex yields uppercase, hence the toLowerCase; an unknown charset name throws.
		return ByteUtil.bytes2Hex(md.digest(text.getBytes(charset))).toLowerCase();
	}
}
