/*
 * Checks that AES256Cipher encodes text with Korean and emoji characters into one line that
 * decodes back. It also checks that its output equals what BackendServer encrypts and decrypts. A
 * wrong or short key, a cut-short input and null input must each throw.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

/** The cipher of every request and answer: the app's side and the server's agree, and bad input throws. */
@RunWith(RobolectricTestRunner.class)
public class AES256CipherTest {
	/**
	 * The key is 32 characters, as is the wrong key in badInputOrWrongKeyThrows, so that case
	 * fails on content rather than length.
	 */
	static final String KEY = "YOUR_AES256_KEY_PLACEHOLDER_HERE";		// D2Thread's key
	static final String PLAIN = "email=독자@example.com&nickname=김독자&memo=만화가 좋아요! 😀";

	@Test
	public void roundTripAgreesWithTheServer() throws Exception {
		String enc = AES256Cipher.AES_Encode(PLAIN, KEY);
		assertFalse(enc.contains("\n"));
		assertNotEquals(PLAIN, enc);
		assertEquals(PLAIN, AES256Cipher.AES_Decode(enc, KEY));
		assertEquals(PLAIN, BackendServer.decrypt(enc));
		// Equal output on both sides means the same text and key always encrypt to the same
		// string.
		assertEquals(enc, BackendServer.encrypt(PLAIN));
		// Empty text must round-trip too.
		assertEquals("", AES256Cipher.AES_Decode(AES256Cipher.AES_Encode("", KEY), KEY));
	}

	@Test
	public void badInputOrWrongKeyThrows() throws Exception {
		String enc = AES256Cipher.AES_Encode(PLAIN, KEY);
		assertThrows(Exception.class, () -> AES256Cipher.AES_Decode(enc, "ANOTHER_AES256_KEY_OF_32_BYTES!!"));
		assertThrows(Exception.class, () -> AES256Cipher.AES_Decode(enc.substring(0, enc.length() - 8), KEY));		// cut short
		assertThrows(Exception.class, () -> AES256Cipher.AES_Encode(PLAIN, "short key"));
		assertThrows(Exception.class, () -> AES256Cipher.AES_Decode(null, KEY));
	}
}
