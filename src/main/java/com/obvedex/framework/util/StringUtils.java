/*
 * String helpers: an emptiness check and random UUID text without dashes.
 */
package com.obvedex.framework.util;

import java.util.UUID;

/**
 * 字符串工具类
 *
 */
public abstract class StringUtils {

	/**
	 * 字符串是否为空（null或""）
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 生成随机的UUID字符串（不含"-"）
	 */
	public static String createUUID() {
		// The 36-character UUID form has four dashes, so the result is 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
