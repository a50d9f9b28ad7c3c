package com.brivivan.crypto.rsa;

import java.security.MessageDigest;

public class MessageDig {

	//digest of the UTF-8 bytes of s with the given algorithm, null on failure
	public byte[] mDigest(String s,String alg){
		byte[] bs = null;
		try {
			byte[] strTemp = s.getBytes("UTF8");
			MessageDigest mdTemp = MessageDigest.getInstance(alg);
			mdTemp.update(strTemp);
			bs = mdTemp.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bs;
	}
}
