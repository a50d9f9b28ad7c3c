/*
 * encr and decr are inverses for the same key: encr encodes to UTF-8, encrypts, then
 * Base64-encodes, and decr undoes those steps in reverse order.
 */
package com.brivivan.crypto.secret;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 3DES (DESede/ECB/PKCS5Padding) of UTF-8 text, the cipher text in Base64 */
public class SandPayDes {

	public String encr(String text, byte[] key) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")));
	}

	public String decr(String text, byte[] key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text)), "UTF-8");
	}

	private Cipher cipher(int mode, byte[] key) throws Exception {
		// A new Cipher is made for each call, so concurrent calls never share cipher state; init
		// rejects a key whose length DESede does not accept, and that exception propagates.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"));
		return cipher;
	}
}
