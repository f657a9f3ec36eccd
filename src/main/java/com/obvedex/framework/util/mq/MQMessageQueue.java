package com.obvedex.framework.util.mq;

import java.io.Serializable;
import java.util.Date;

public interface MQMessageQueue {

	/**
	 * 发送消息
	 * @param destination 消息发送目的地
	 * @param message 消息
	 * @return 0:发送失败; 1:发送成功
	 */
	int send(Object destination, Serializable message) throws MQException;
	
	/**
	 * 发送定点消息
	 * @param destination 消息发送目的地
	 * @param message 消息
	 * @param sendTime 消息发送时间
	 * @return 0:发送失败; 1:发送成功
	 */
	int send(Object destination, Serializable message,Date sendTime) throws MQException;
}
