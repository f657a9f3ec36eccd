/*
 * Sends events to an ActiveMQ topic as persistent byte messages. Spring calls afterPropertiesSet
 * once the connection factory is injected. That call opens the one connection, session, topic and
 * producer that every publish reuses, and destroy closes the session and connection. Each event is
 * serialized, and its byte length and MD5 hex digest are set as properties that the subscriber
 * checks. An ActiveMQ scheduled delay is also attached. publishEvent is synchronized because the
 * single JMS session must not be used by several threads at once.
 */
package com.obvedex.framework.util.event.jms;

import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventPublisher;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ScheduledMessage;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JMSEventPublisher implements EventPublisher, InitializingBean, DisposableBean{
	
	static final Logger logger = LogManager.getLogger(JMSEventPublisher.class);
	
	/**
	 * Delay in milliseconds applied when the event has no "delay" parameter.
	 */
	static final Long DEFAULT_DELAY_TIMES = 1000l;
	
	private ConnectionFactory connectionFactory;
	
	private Connection connection;
	
	private MessageProducer producer;
	
	private Session session;
	
	private Topic topic;

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventPublisher#publishEvent(com.obvedex.framework.util.event.EventArg)
	 */
	public synchronized void publishEvent(EventArg event) {
		// Serialization and send failures are logged and swallowed, so the caller is never told a
		// publish failed; before afterPropertiesSet the null producer also ends up here.
		try {
			Message message = wrapMessage(event);
			producer.send(message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}
	
	private Message wrapMessage(EventArg event)throws JMSException{
		// 生成MD5校验码，保证事件数据的完整性
		byte[] serialized = MessageSerializeUtils.toBytes(event);
		BytesMessage msg = this.session.createBytesMessage();
		msg.writeBytes(serialized);
		msg.setIntProperty("length", serialized.length);
		msg.setStringProperty("md5", DigestUtils.md5Hex(serialized));
		msg.setJMSDestination(this.topic);
		
		// Three outcomes: no "delay" key gives the default 1000 ms; a positive Number such as 5000
		// or 5000L delays that many ms; a key holding zero, a negative value or a non-number sets
		// no delay at all, so the message is delivered at once.
		if(event.getParameters().containsKey("delay")){
			// 延迟毫秒数可以是任何整数类型
			Serializable delay = event.getParameters().get("delay");
			if(delay instanceof Number && ((Number)delay).longValue() > 0) msg.setLongProperty(ScheduledMessage.AMQ_SCHEDULED_DELAY, ((Number)delay).longValue());
		}else msg.setLongProperty(ScheduledMessage.AMQ_SCHEDULED_DELAY, DEFAULT_DELAY_TIMES);
		
		return msg;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Must run before any publishEvent, since all sending goes through the session and
		// producer created here.
		this.connection = this.connectionFactory.createConnection();
		this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		this.topic = this.session.createTopic(JMSContant.EVENT_DESTINATION);
		this.producer = session.createProducer(this.topic);
		this.producer.setDeliveryMode(DeliveryMode.PERSISTENT);
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	@Override
	public void destroy() throws Exception {
		this.session.close();
		this.connection.close();
	}
}
