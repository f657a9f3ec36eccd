package com.obvedex.framework.util;

/**
 * Boolean值工具类
 *
 */
public abstract class BooleanUtils {

	/** 布尔类型true */
	public static final Integer TRUE = 1;
	
	/** 布尔类型false */
	public static final Integer FALSE = 0;
}
