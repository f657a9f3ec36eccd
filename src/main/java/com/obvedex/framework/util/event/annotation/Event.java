/*
 * Runtime-retained method annotation that describes an event to publish: its code, whether it
 * fires before or after the call, its arguments, and a condition expression.
 */
package com.obvedex.framework.util.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Event {
	/**
	 * 事件标识
	 */
	String code();
	
	/**
	 * 发布时间点，之前/之后
	 */
	int point() default AFTER;
	
	/**
	 * Value for point() when the event is published before the method runs; AFTER (2) is the
	 * default.
	 */
	int BEFORE = 1;
	
	int AFTER = 2;
	
	/**
	 * 事件发布参数
	 */
	String args() default "";
	
	/**
	 * 处理表达式，只有表达式为true时才发布事件
	 */
	String expression() default "";
}
