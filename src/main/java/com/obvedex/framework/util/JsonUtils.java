/*
 * Converts objects to and from JSON text with fastjson.
 */
package com.obvedex.framework.util;

import com.alibaba.fastjson.JSON;

/**
 * Json工具类
 *
 */
public abstract class JsonUtils {

	/**
	 * 将对象转换成Json字符串
	 */
	public static String encode(Object object) {
		return JSON.toJSONString(object);
	}

	/**
	 * 将Json字符串转换成指定类型的对象
	 */
	public static <T> T decode(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
