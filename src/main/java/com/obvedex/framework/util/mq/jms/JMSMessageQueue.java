/*
 * Sends Serializable objects as JMS byte messages over one shared connection. Spring calls
 * afterPropertiesSet after connectionFactory is injected, and that connection must exist before
 * send is used. Each send opens a short session and producer, writes the serialized bytes, and
 * stores their count in the length property the JMS listener uses to size its buffer. It can also
 * ask the broker to delay delivery. Success returns 1, and any failure is wrapped in MQException.
 */
package com.obvedex.framework.util.mq.jms;

import com.obvedex.framework.util.DateUtils;
import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.mq.MQException;
import com.obvedex.framework.util.mq.MQMessageQueue;

import java.io.Serializable;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ScheduledMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class JMSMessageQueue implements MQMessageQueue,InitializingBean {

	static final Logger logger = LogManager.getLogger(JMSMessageQueue.class);

	private ConnectionFactory connectionFactory;

	private Connection connection;

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public int send(Object destination, Serializable message) throws MQException {
		return this.send(destination, message,null);
	}

	public int send(Object destination, Serializable message, Date sendTime) throws MQException {
		if (destination == null) {
			// This is thrown before any session is opened and is not wrapped in MQException.
			throw new IllegalArgumentException("消息发送目的地未设置");
		}
		Destination innerDestination = getDestination(destination);
		Session session = null;
		try {
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(innerDestination);
			BytesMessage msg = session.createBytesMessage();
			byte[] serialized = MessageSerializeUtils.toBytes(message);
			msg.writeBytes(serialized);
			msg.setIntProperty("length", serialized.length);
			msg.setJMSDestination(innerDestination);
			if(sendTime != null){
				//延迟时间
				long delay = sendTime.getTime() - DateUtils.now().getTime();
				if(delay > 0){
					msg.setLongProperty(ScheduledMessage.AMQ_SCHEDULED_DELAY, delay);
				}

			}
			producer.send(msg);
			return 1;
		} catch (Exception e) {
			throw new MQException(e.getMessage(), e);
		} finally {
			// 关闭会话，同时关闭其中的生产者
			try {
				// Close errors are logged rather than thrown, so they never replace the return
				// value or the MQException.
				if (session != null) session.close();
			} catch (JMSException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Strings name a queue; any other object names a queue after its class, so an Integer goes to
	 * queue java.lang.Integer.
	 */
	private Destination getDestination(Object destination) {
		if (destination instanceof Destination) {
			return (Destination) destination;
		}
		if (destination instanceof String) {
			return new ActiveMQQueue(destination.toString());
		} else {
			return new ActiveMQQueue(destination.getClass().getName());
		}
	}

	public void afterPropertiesSet() throws Exception {
		connection = connectionFactory.createConnection();
	}

}
