/*
 * Gives the current time as a new Date object.
 */
package com.obvedex.framework.util;

import java.util.Date;

/**
 * 日期工具类
 *
 */
public abstract class DateUtils {

	/**
	 * 当前时间
	 */
	public static Date now() {
		return new Date();
	}
}
