package com.obvedex.framework.util.mq;

import java.util.List;
import java.util.Map;

import javax.jms.Destination;

public interface MQMessageListenerFactory {

	/**
	 * 在 destination 上注册监听对象
	 * @param destination
	 * @param messageListener
	 */
	void createListener(Object destination,MQMessageListener messageListener);
	
	/**
	 * 从 destination 上取消 监听对象
	 * @param destination
	 * @param messageListener
	 */
	void removeListener(Object destination,MQMessageListener messageListener);
	
	
	void setListeners( Map<Destination,List<MQMessageListener>> listeners);
	
	/**
	 * 清除 全部消息对象
	 * 
	 */
	void clear();
	
	void init();
}
