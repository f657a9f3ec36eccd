package com.obvedex.framework.util.mq;

/**
 * 接收到消息后回调的接口
 *
 */
public interface MQMessageListener {

	/**
	 * 收到消息后回调方法
	 * @param message
	 * @throws MQException
	 */
	int onMessage(MQMessage message) throws MQException;
}
