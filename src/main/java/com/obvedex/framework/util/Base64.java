/*
 * Thin wrapper over commons-codec for standard-alphabet Base64 encoding and decoding.
 */
package com.obvedex.framework.util;

/**
 * Base64编码工具类（标准字母表）
 *
 */
public abstract class Base64 {

	/**
	 * 编码
	 */
	public static String encode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}

	/**
	 * 解码
	 */
	public static byte[] decode(String str) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(str);
	}
}
