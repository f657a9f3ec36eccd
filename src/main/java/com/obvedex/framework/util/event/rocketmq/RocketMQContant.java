package com.obvedex.framework.util.event.rocketmq;

/**
 * Rocket MQ 常量
 */
public abstract class RocketMQContant {
	/** 消息主题 */
	public static final String TOPIC = "HTT_EVENTS";
}
