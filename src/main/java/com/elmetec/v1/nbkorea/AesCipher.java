/*
 * Turns strings into Base64 ciphertext with AES/CBC/PKCS5Padding, and back again. The constructor
 * builds the key and IV and initialises one cipher in the given mode, so an instance works only in
 * that direction. Both encrypt and decrypt call doFinal on that shared cipher and rethrow any
 * failure as SecurityException.
 */
package com.elmetec.v1.nbkorea;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private SecretKeySpec key = null;
	private AlgorithmParameterSpec iv = null;
	private Cipher cipher = null;
	private int mode = Cipher.ENCRYPT_MODE;

	public AesCipher(String key, int mode) {
		try {
			// 256 / 8 / 2 = 16 bytes, which is the AES block size that CBC requires for its IV.
			byte[] ivBytes = new byte[256 / 8 / 2];
			byte[] aesKey = key.getBytes(Charset.forName("utf-8"));

			byte[] aesKeyBytes = new byte[256 / 8];
			// The UTF-8 key bytes go into a 32-byte buffer. A 10-byte key fills bytes 0 to 9 and
			// leaves the rest as initialised, and a 40-byte key is cut to its first 32 bytes.
			System.arraycopy(aesKey, 0, aesKeyBytes, 0, Math.min(aesKey.length, aesKeyBytes.length));
			this.key = new SecretKeySpec(aesKeyBytes, "AES");
			this.iv = new IvParameterSpec(ivBytes);

			this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			this.mode = mode;
			this.cipher.init(this.mode, this.key, this.iv);
		} catch (Exception e) {
			throw new SecurityException("AES128 initailize failed.", e);
		}
	}

	public String encrypt(String val) {
		try {
			byte[] rawBytes = val.getBytes(Charset.forName("utf-8"));
			// doFinal resets the cipher to its initialised state, so the same instance can be
			// called again with the same key and IV.
			rawBytes = cipher.doFinal(rawBytes);
			rawBytes = Base64.encode(rawBytes, Base64.NO_WRAP);
			return new String(rawBytes);
		} catch (Exception e) {
			throw new SecurityException("AES256 encrypt failed.", e);
		}
	}

	public String decrypt(String encrypted) {
		try {
			byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
			byte[] rawBytes = cipher.doFinal(encryptedBytes);
			// The bytes are turned into a String with the platform default charset, whereas
			// encrypt reads its input as UTF-8.
			return new String(rawBytes);
		} catch (Exception e) {
			throw new SecurityException("AES256 decrypt failed.", e);
		}
	}
}
