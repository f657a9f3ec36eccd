/*
 * Encrypts and decrypts bytes with DES. Both directions build a fresh key and Cipher on every
 * call, from the UTF-8 bytes of the key string.
 */
package com.obvedex.framework.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密工具类，密钥取key的UTF-8字节（前8个字节）
 *
 */
public abstract class DESUtils {

	/**
	 * 加密
	 */
	public static byte[] encrypt(byte[] data, String key) {
		return doFinal(Cipher.ENCRYPT_MODE, data, key);
	}

	/**
	 * 解密
	 */
	public static byte[] decrypt(byte[] data, String key) {
		return doFinal(Cipher.DECRYPT_MODE, data, key);
	}

	/**
	 * The mode constant decides the direction. Every checked failure is rethrown as an unchecked
	 * RuntimeException.
	 */
	private static byte[] doFinal(int mode, byte[] data, String key) {
		try {
			// DESKeySpec uses only the first 8 key bytes. A key shorter than 8 UTF-8 bytes is
			// rejected, and that ends up as a RuntimeException.
			DESKeySpec spec = new DESKeySpec(key.getBytes(Charset.forName("UTF-8")));
			// "DES" alone leaves the mode and padding to the provider's defaults, so both sides
			// must use the same provider.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
