/*
 * Sends serialized objects through a RocketMQ producer started on first use. The first send calls
 * the synchronized init, which starts a DefaultMQProducer with the configured group name (or a
 * generated UUID) and name server address. The producer is published through a volatile field so
 * other threads see it already started. Topic and tag come from a RocketMQDestination, passed in
 * directly or built from a String. The result is 1 only for SEND_OK and 0 otherwise, with errors
 * logged. Timed sends throw.
 */
package com.obvedex.framework.util.mq.rockmq;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;
import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.StringUtils;
import com.obvedex.framework.util.mq.MQException;
import com.obvedex.framework.util.mq.MQMessageQueue;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RockerMQMessageQueue implements MQMessageQueue{

	static final Logger logger = LogManager.getLogger(RockerMQMessageQueue.class);
	
	private String nameServerAddr;
	
	private String name;

	private volatile DefaultMQProducer producer;
	
	public String getNameServerAddr() {
		return nameServerAddr;
	}

	public void setNameServerAddr(String nameServerAddr) {
		this.nameServerAddr = nameServerAddr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	@Override
	public int send(Object destination, Serializable message) throws MQException {
		// Unlocked fast path; the volatile read sees either null or a fully started producer.
		if(this.producer == null){
			init();
		}
		RocketMQDestination rmd = null;
		if(destination instanceof RocketMQDestination){
			rmd = (RocketMQDestination)destination;
		}else{
			if(!(destination instanceof String)){
				// Any destination other than RocketMQDestination or String returns 0 without
				// sending.
				return 0;
			}
			rmd = new RocketMQDestination(destination.toString());
		}
		try {
			byte[] buffer = MessageSerializeUtils.toBytes(message);
			Message msg = new Message();
			msg.setBody(buffer);
			msg.setTopic(rmd.getName());
			msg.setTags(rmd.getTag());
			SendResult sr = producer.send(msg);
			if(SendStatus.SEND_OK.equals(sr.getSendStatus())){
				return 1;
			}
			return 0;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return 0;
		}
	}

	@Override
	public int send(Object destination, Serializable message, Date sendTime) throws MQException {
		throw new NotImplementedException("RocketMQ 不支持定点发送消息");
	}

	private synchronized void init(){
		// 同时首次发送的线程只启动一个生产者，启动后才交给其它线程
		if(this.producer != null) return;
		try{
			if(StringUtils.isEmpty(this.name)){
				this.name = StringUtils.createUUID();
			}
			DefaultMQProducer producer = new DefaultMQProducer(name);
			producer.setNamesrvAddr(nameServerAddr);
			producer.start();
			this.producer = producer;
		}catch(Exception e){
			// A failed start leaves producer null, so the next send tries again.
			throw new RuntimeException(e.getMessage(),e);
		}
	}
}
