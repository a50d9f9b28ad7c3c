package com.brivivan.crypto.secret;

import com.brivivan.crypto.util.ConfigUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SandAPICipher {

	/** key.conf 中 3DES 密钥的名称 */
	public static final String KEY_NAME = "3deskey";

	/**
	 * 3DES (DESede/ECB) without padding: the data is filled with zero bytes to a multiple of 8, so
	 * the reader needs the length that MerchantKey puts in front.
	 */
	public static byte[] en3des(byte[] key, byte[] data) {
		byte[] block = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, block, 0, data.length);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException("3DES encryption failed", e);
		}
	}

	/** 读取 key.conf 中的 3DES 密钥 */
	public static byte[] getKey() {
		String key;
		try {
			key = ConfigUtil.getValue(KEY_NAME);
		} catch (Exception e) {
			throw new IllegalStateException("key.conf not readable", e);
		}
		if (key == null) {
			throw new IllegalStateException("key.conf has no " + KEY_NAME);
		}
		return key.getBytes();
	}
}
