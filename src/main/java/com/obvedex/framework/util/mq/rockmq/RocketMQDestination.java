/*
 * A RocketMQ topic name with an optional tag. The one-argument constructor leaves the tag null.
 */
package com.obvedex.framework.util.mq.rockmq;

/**
 * RocketMQ 消息目的地：主题和标签
 *
 */
public class RocketMQDestination {

	/** 主题 */
	private String name;

	/** 标签 */
	private String tag;

	public RocketMQDestination(String name) {
		this.name = name;
	}

	public RocketMQDestination(String name, String tag) {
		this.name = name;
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return tag;
	}
}
