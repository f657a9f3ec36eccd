/*
 * Serializes each event with MessageSerializeUtils and sends it to one RocketMQ topic, tagged with
 * the event code. The producer is started once, by Spring through afterPropertiesSet or lazily on
 * the first publish. The volatile field is assigned only after start() succeeds, so other threads
 * see either null or a started producer. Send failures are logged and swallowed, while start
 * failures surface as a RuntimeException from init.
 */
package com.obvedex.framework.util.event.rocketmq;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.StringUtils;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventPublisher;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * 事件发布者
 */
public class RocketMQEventPublisher implements EventPublisher, InitializingBean {
	static final Logger logger = LogManager.getLogger(RocketMQEventPublisher.class);

	/** 队列命名服务器地址 */
	private String nameServerAddr;

	private String name;
	
	/** 生产者实例 */
	private volatile DefaultMQProducer producer;

	//========================================================================================
	// 属性访问器
	//========================================================================================
	public String getNameServerAddr() {
		return nameServerAddr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameServerAddr(String nameServerAddr) {
		this.nameServerAddr = nameServerAddr;
	}
	
	@Override
	public void publishEvent(EventArg event) {
		// If init throws here, the exception reaches the caller, because this check sits outside
		// the try block that logs send failures.
		if (producer == null) init();
		
		try {
			byte[] buffer = MessageSerializeUtils.toBytes(event);
			
			Message message = new Message();
			message.setBody(buffer);
			message.setTopic(RocketMQContant.TOPIC);
			message.setTags(event.getEventCode());
			
			producer.send(message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	private synchronized void init() {
		// 同时首次发布的线程只启动一个生产者，启动后才交给其它线程
		if (this.producer != null) return;
		try {
			// A blank name is replaced with a generated UUID and written back, so getName then
			// returns that generated producer group.
			if (StringUtils.isEmpty(name)) name = StringUtils.createUUID();
			DefaultMQProducer producer = new DefaultMQProducer(name);
			producer.setNamesrvAddr(nameServerAddr);
			producer.start();
			// A failed start leaves producer null, so the next publishEvent calls init again.
			this.producer = producer;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		
	}
	
}
