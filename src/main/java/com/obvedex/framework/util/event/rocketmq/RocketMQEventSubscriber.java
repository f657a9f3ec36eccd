/*
 * Consumes every message on the shared RocketMQ topic and deserializes its body into an
 * EventArgImpl. It hands the event to each registered listener whose event code is "*" or equals
 * the event's code. The message callback iterates the same list that setListeners and
 * addEventListener fill. subscribeEvent creates the consumer, subscribes it, registers the orderly
 * listener and then starts it. Any failure in these steps is logged rather than thrown, which
 * leaves no running consumer.
 */
package com.obvedex.framework.util.event.rocketmq;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventArgImpl;
import com.obvedex.framework.util.event.EventListener;
import com.obvedex.framework.util.event.EventSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 事件订阅者
 */
public class RocketMQEventSubscriber implements EventSubscriber {
	static final Logger logger = LogManager.getLogger(RocketMQEventSubscriber.class);

	/** 消费者实例 */
	private DefaultMQPushConsumer consumer;
	
	/** 消费者名称 */
	private String name;

	/** 队列命名服务器地址 */
	private String nameServerAddr;

	/** 订阅的事件 */
	private List<EventListener> listeners = new ArrayList<EventListener>();

	/**
	 * 获取消费者名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置消费者名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取队列命名服务器地址
	 */
	public String getNameServerAddr() {
		return nameServerAddr;
	}

	/**
	 * 设置队列命名服务器地址
	 */
	public void setNameServerAddr(String nameServerAddr) {
		this.nameServerAddr = nameServerAddr;
	}

	/**
	 * 设置订阅的事件
	 */
	public void setListeners(List<EventListener> listeners) {
		this.listeners = listeners;
	}

	@Override
	public List<EventListener> getEventListeners(String eventCode) {
		// Returns null when no listeners are registered, but an empty list when listeners exist
		// and none match, so callers must handle both.
		if (listeners != null && listeners.size() > 0) {
			List<EventListener> list = new ArrayList<EventListener>();
			for (EventListener el : listeners) {
				// Matching here is exact: unlike message dispatch, a "*" listener is returned only
				// for the code "*".
				if (el.getEventCode().equals(eventCode)) {
					list.add(el);
				}
			}

			return list;
		}

		return null;
	}

	@Override
	public void addEventListener(EventListener listener) {
		// Throws NullPointerException if setListeners was given null.
		listeners.add(listener);

	}

	@Override
	public void subscribeEvent() {
		try {
			consumer = new DefaultMQPushConsumer(name);
			consumer.setNamesrvAddr(nameServerAddr);
			// The "*" tag expression accepts every tag, so filtering by event code happens per
			// listener in consumeSingleMessage.
			consumer.subscribe(RocketMQContant.TOPIC, "*");

			// 注册消息监听器
			consumer.registerMessageListener(new MessageListenerOrderly() {
				private void consumeSingleMessage(MessageExt me) {
					// Messages with a null or empty body are skipped, and a body that deserializes
					// to null is dropped without logging.
					if (me.getBody() != null && me.getBody().length > 0) {
						EventArg arg = MessageSerializeUtils.toObject(me.getBody(), EventArgImpl.class);
						if (arg == null) return;
						for (EventListener el : listeners) {
							if ("*".equals(el.getEventCode()) || el.getEventCode().equals(arg.getEventCode())) {
								// Each listener call is guarded separately, so one failing
								// listener neither stops the others nor changes the status
								// returned for the batch.
								try {
									el.onEvent(arg);
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
								}
								
							}
						}
					}
				}
				
				@Override
				public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
					if (msgs != null && msgs.size() > 0) {
						for (MessageExt me : msgs) consumeSingleMessage(me);
					}

					// SUCCESS is returned whatever the listeners did, so a handler error never
					// causes redelivery.
					return ConsumeOrderlyStatus.SUCCESS;
				}
			});

			consumer.start();

			logger.debug("消费者启动");

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
