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
	private static Cipher cipher = null;
	private static String ALGORITHM = "DES";

	public static Cipher getCipher(int state) throws Exception {
		if (cipher == null) {
			cipher = newCipher(ALGORITHM, state,Contants.CC_KEY);
		}
		return cipher;
	}

	private static Cipher newCipher(String algorithm, int state,String KEY)
			throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		byte[] myKey = Base64Decoder.decode(KEY);
		SecretKey mySecretKey = new SecretKeySpec(myKey, ALGORITHM);
		cipher.init(state, mySecretKey);
		return cipher;
	}

	public static SealedObject initSealedObject(Serializable object,
			Cipher encryptCipher) {
		SealedObject sobj = null;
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
