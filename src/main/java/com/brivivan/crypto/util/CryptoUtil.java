/*
 * Builds a DES Cipher from the Base64 key stored under cckey in key.conf, and caches one instance
 * for the last requested mode. It also wraps Serializable objects in SealedObjects with a given
 * cipher.
 */
package com.brivivan.crypto.util;

import com.brivivan.crypto.base64.Base64Decoder;

import java.io.IOException;
import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	/**
	 * Single static cipher shared by every caller; getCipher rebuilds it only when the requested
	 * mode differs, so alternating ENCRYPT_MODE and DECRYPT_MODE calls rebuild it each time.
	 */
	private static Cipher cipher = null;
	private static int cipherState;
	private static String ALGORITHM = "DES";

	public static Cipher getCipher(int state) throws Exception {
		if (cipher == null || cipherState != state) {
			cipher = newCipher(ALGORITHM, state,ConfigUtil.getValue(Contants.CC_KEY));
			cipherState = state;
		}
		return cipher;
	}

	private static Cipher newCipher(String algorithm, int state,String KEY)
			throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		byte[] myKey = Base64Decoder.decode(KEY);
		SecretKey mySecretKey = new SecretKeySpec(myKey, 0, 8, ALGORITHM); // DES takes the first 8 bytes
		cipher.init(state, mySecretKey);
		return cipher;
	}

	public static SealedObject initSealedObject(Serializable object,
			Cipher encryptCipher) {
		SealedObject sobj = null;
		// Returns null for null input, and also when sealing throws, after printing the stack
		// trace.
		if (object == null || encryptCipher == null) {
			return sobj;
		}
		try {
			sobj = new SealedObject(object, encryptCipher);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sobj;
	}
}
