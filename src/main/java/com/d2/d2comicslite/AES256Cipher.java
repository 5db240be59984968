/*
 * Encrypts and decrypts text with AES/CBC/PKCS5Padding, with UTF-8 text and Base64 ciphertext
 * without line breaks. Both directions build their cipher through getCipher, so only the same key
 * decodes.
 */
package com.d2.d2comicslite;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 서버와 주고받는 파라미터(mParam)와 응답(Message, Body)의 AES256 암호화
 * AES/CBC/PKCS5Padding, 키 = 32바이트 키 문자열, IV = 키의 앞 16바이트, Base64(줄바꿈 없음)
 */
public class AES256Cipher {

	static Cipher getCipher(int mode, String key) throws Exception {
		byte[] keyData = key.getBytes("UTF-8");
		byte[] ivData = new byte[16];
		// The key's UTF-8 bytes must number 16, 24 or 32, or init throws. A key under 16 bytes
		// already fails at this copy.
		System.arraycopy(keyData, 0, ivData, 0, 16);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyData, "AES"), new IvParameterSpec(ivData));
		return cipher;
	}

	public static String AES_Encode(String plain, String key) throws Exception {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String AES_Decode(String enc, String key) throws Exception {
		byte[] decoded = Base64.decode(enc, Base64.NO_WRAP);
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(decoded), "UTF-8");
	}
}
