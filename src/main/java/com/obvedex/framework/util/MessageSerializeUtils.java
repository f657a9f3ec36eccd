package com.obvedex.framework.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 消息序列化辅助类
 * 
 *
 */
public class MessageSerializeUtils {

	/**
	 * 将消息对象序列化成byte数组
	 * 
	 * @Methods       toBytes
	 * @Arguments     @param object
	 * @Arguments     @return
	 * @ReturnType    byte[]
	 *
	 */
	public static byte[] toBytes(Serializable object) {
		String json = toJson(object);

		return toBytesInner(json);
	}

	/**
	 * 将消息对象序列化成Json字符串
	 * 
	 * @Methods       toJson
	 * @Arguments     @param object
	 * @Arguments     @return
	 * @ReturnType    String
	 *
	 */
	public static String toJson(Serializable object) {

		return JsonUtils.encode(object);
	}

	/**
	 * 将字符串转换成byte数组
	 * 
	 * @Methods       toBytesInner
	 * @Arguments     @param str
	 * @Arguments     @return
	 * @ReturnType    byte[]
	 *
	 */
	private static byte[] toBytesInner(String str) {
		try {
			return str.getBytes("utf-8");			
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 将byte数组转换成Json字符串
	 * 
	 * @Methods       bytesToJson
	 * @Arguments     @param bytes
	 * @Arguments     @return
	 * @ReturnType    String
	 *
	 */
	public static String bytesToJson(byte[] bytes) {
		try {
			if (bytes == null || bytes.length <= 0) {
				return null;
			}
			return new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 将byte数组转换成对象
	 * 
	 * @Methods       toObject
	 * @Arguments     @param bytes
	 * @Arguments     @param clazz
	 * @Arguments     @return
	 * @ReturnType    T
	 *
	 */
	public static <T> T toObject(byte[] bytes, Class<T> clazz) {
		String json = bytesToJson(bytes);

		if (!StringUtils.isEmpty(json)) {
			return JsonUtils.decode(json, clazz);
		}
		return null;
	}
}
