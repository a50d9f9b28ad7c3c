/*
 * Runs one sample string through SandAPICipher.en3des, and through SandPayDes encr then decr, with
 * the same 24-byte key. It prints the SandPayDes ciphertext, its round-trip result and the en3des
 * output as hex.
 */
package com.brivivan.crypto.test;

import com.brivivan.crypto.rsa.MessageDig;
import com.brivivan.crypto.secret.SandAPICipher;
import com.brivivan.crypto.secret.SandPayDes;
import com.brivivan.crypto.util.ByteUtil;

public class CheckTest {
	
	public static void main(String[] args) throws Exception {
		MessageDig md = new MessageDig();
		
		String cleanMess = "我的密码";
		
		byte[] text = cleanMess.getBytes("UTF-8");
		// getBytes without a charset uses the platform default; the key is ASCII letters and
		// digits, so it gives 24 bytes.
		byte[] key = "pLto9AtIBoybToyMAkQYMoeJ".getBytes();
		
		byte[] encryData = SandAPICipher.en3des(key, text);
		
		SandPayDes jTest = new SandPayDes();
		String javaencryData = jTest.encr(cleanMess, key);
		String javadecryptData = jTest.decr(javaencryData,key);
		
		System.out.println("java 3 encry ="+javaencryData);
		System.out.println("java 3 decrypt ="+javadecryptData);
		System.out.println("des encry ="+ByteUtil.bytes2Hex(encryData));
	}
	
	

}
