/*
 * Tests the key-card tool and the cipher helpers by reading their output back independently. The
 * key-card test runs MerchantKey.main, opens both written cards with openCard and proves they hold
 * one RSA pair through an encrypt-decrypt round trip. The other tests check that CryptoUtil's
 * encrypt and decrypt ciphers match, and that CheckTest prints three lines whose raw 3DES line
 * decrypts to the original text. Standard output is swapped for a buffer and restored in a finally
 * block, so later tests print normally.
 */
package com.brivivan.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivivan.crypto.rsa.MerchantKey;
import com.brivivan.crypto.secret.SandAPICipher;
import com.brivivan.crypto.test.CheckTest;
import com.brivivan.crypto.util.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 3DES-decrypts a key card with key.conf's key and drops its 4-digit length prefix and padding */
	private static String[] openCard(File card) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SandAPICipher.getKey(), "DESede"));
		String plain = new String(cipher.doFinal(Files.readAllBytes(card.toPath())), "UTF-8");
		// The first four characters are a decimal length: 0123 keeps the next 123 characters and
		// drops the zero fill after them.
		int length = Integer.parseInt(plain.substring(0, 4));
		return plain.substring(4, 4 + length).split("\n");
	}

	@Test
	public void merchantKeyWritesBothCardsOfOneKeyPair() throws Exception {
		File pub = new File(tmp.getRoot(), "pub");
		// Lies in a directory that does not exist yet under the fresh temporary root.
		File pri = new File(tmp.getRoot(), "new/pri");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MerchantKey.main(new String[] { "888000000000001", pub.getPath(), pri.getPath() });
		} finally {
			System.setOut(out);
		}

		String[] pubLines = openCard(new File(pub, "888000000000001pk.cer"));
		String[] priLines = openCard(new File(pri, "merpk.cer"));
		assertArrayEquals(new String[] { "[certificate]", "IssuedBy=SAND", "IssuedTo=888000000000001", "[public key]" },
				java.util.Arrays.copyOf(pubLines, 4));
		assertEquals("[private key]", priLines[3]);
		assertEquals(pubLines[4], priLines[4]);
		// The two characters n= followed by 256 hex digits, which is a 1024-bit modulus.
		assertEquals(256 + 2, pubLines[4].length());
		assertEquals("e=010001", pubLines[5]);

		BigInteger n = new BigInteger(pubLines[4].substring(2), 16);
		BigInteger e = new BigInteger(pubLines[5].substring(2), 16);
		BigInteger d = new BigInteger(priLines[5].substring(2), 16);
		BigInteger m = new BigInteger("123456789");
		// Getting m back shows that d undoes e for this n, so the two cards hold one key pair.
		assertEquals(m, m.modPow(e, n).modPow(d, n));
		assertFalse("the private exponent stays in its card", printed.toString("UTF-8").contains(priLines[5].substring(2)));
	}

	@Test
	public void cryptoUtilGivesADecryptingCipherAfterAnEncryptingOne() throws Exception {
		SealedObject sealed = CryptoUtil.initSealedObject("我的密码", CryptoUtil.getCipher(Cipher.ENCRYPT_MODE));
		// Opening the sealed value with the cipher in the other mode shows that both modes use one
		// key.
		assertEquals("我的密码", sealed.getObject(CryptoUtil.getCipher(Cipher.DECRYPT_MODE)));
	}

	@Test
	public void checkTestPrintsARoundTripAndTheRaw3des() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			CheckTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString("UTF-8").split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("java 3 encry ="));
		assertEquals("java 3 decrypt =我的密码", lines[1]);

		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("pLzm2NjXXmvuOjsRVfZQNpfI".getBytes(), "DESede"));
		byte[] raw = cipher.doFinal(new BigInteger(lines[2].substring("des encry =".length()), 16).toByteArray());
		// Zero bytes are stripped because the cipher ran without padding over zero-filled blocks.
		assertEquals("我的密码", new String(raw, "UTF-8").replace("\0", ""));
	}
}
