/*
 * Converts password and cookie strings. encodePassword returns a one-way MD5 hex digest. A
 * connection password is turned into UTF-8 bytes, encrypted by DESUtils with the fixed
 * CONNECTION_PASSWORD_ENCRYPT_KEY constant and Base64-encoded; decodeConnectionPassword applies
 * the reverse steps in reverse order. decodeMemberCookieInfo only Base64-decodes and reads the
 * bytes as UTF-8.
 */
package com.obvedex.framework.util;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class SecretUtils {

	static final String COOKIE_MEMBER_SHA_KEY = "COOKIE_MEMBER_SHA_KEY";
	
	
	static final String CONNECTION_PASSWORD_ENCRYPT_KEY = "CONNECTION_PASSWORD_ENCRYPT_KEY";
	
	
	public static String encodePassword(String password){
		return DigestUtils.md5Hex(password);
	}
	
	public static String decodePassword(String password){
		return null;
	}
	
	public static String decodeMemberCookieInfo(String str){
		byte[] bs = Base64.decode(str);
		String result = new String(bs,Charset.forName("UTF-8"));
		
		return result;
	}
	
	public static String encodeConnectionPassword(String password){
		byte[] bs = password.getBytes(Charset.forName("UTF-8"));
		byte[] result = DESUtils.encrypt(bs, CONNECTION_PASSWORD_ENCRYPT_KEY);
		
		return Base64.encode(result);
	}
	
	public static String decodeConnectionPassword(String encodedPassword){
		byte[] bs = Base64.decode(encodedPassword);
		byte[] result = DESUtils.decrypt(bs, CONNECTION_PASSWORD_ENCRYPT_KEY);
		return new String(result,Charset.forName("UTF-8"));
	}
}
