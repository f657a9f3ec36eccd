/*
 * Receives events from the ActiveMQ virtual topic through a per-subscriber queue and passes them
 * to registered listeners. The name and connection factory must be set before subscribeEvent. That
 * method opens a connection with a random client ID and listens on a queue derived from the name.
 * For each bytes message it checks the length and MD5 properties written by the publisher, then
 * deserializes and dispatches. destroy closes whatever subscribeEvent managed to open.
 */
package com.obvedex.framework.util.event.jms;

import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.StringUtils;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventArgImpl;
import com.obvedex.framework.util.event.EventListener;
import com.obvedex.framework.util.event.EventSubscriber;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

public class JMSEventSubscriber implements EventSubscriber, DisposableBean{
	
	static final Logger logger = LogManager.getLogger(JMSEventSubscriber.class);
	
	private List<EventListener> listeners = new ArrayList<EventListener>();
	
	private ConnectionFactory connectionFactory;
	
	private Connection connection;
	
	private Session session;
	
	private String name;

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#getEventListeners()
	 */
	public List<EventListener> getEventListeners(String eventCode) {
		// Returns null when there are no listeners; otherwise it returns a possibly empty list of
		// exact code matches, so "*" listeners appear only when eventCode is itself "*".
		if(listeners != null && listeners.size() > 0){
			List<EventListener> list = new ArrayList<EventListener>();
			for(EventListener el : listeners){
				if(el.getEventCode().equals(eventCode))list.add(el);
			}
			return list;
		}else return null;
		
	}
	
	/**
	 * The message callback reads this field on every message, so a list set after subscribing
	 * takes effect for later messages.
	 */
	public void setListeners(List<EventListener> listeners) {
		this.listeners = listeners;
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#addEventListener(com.obvedex.framework.util.event.EventListener)
	 */
	public void addEventListener(EventListener listener) {
		this.listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#getName()
	 */
	public String getName() {
		return this.name;
	}

	public void setName(String name){
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#subscribeEvent()
	 */
	public void subscribeEvent() {
		try {
			this.connection = this.connectionFactory.createConnection();
			// Each call gets a new UUID client ID, so two subscribers never clash on the same ID.
			connection.setClientID(StringUtils.createUUID());
			this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			String thisName = getConsumerName(this.name);
			// For name "order" the queue is "VirtualTopicConsumers.order.VirtualTopic.HTT_EVENTS";
			// subscribers configured with the same name consume from one shared queue.
			MessageConsumer consumer = session.createConsumer(new ActiveMQQueue(thisName));
			consumer.setMessageListener(new MessageListener(){
				@Override
				public void onMessage(Message message) {
					try{
						if(message instanceof BytesMessage){
							BytesMessage bm = (BytesMessage)message;
							int length = bm.getIntProperty("length");
							// A declared length that is negative or longer than the body drops the
							// message silently, before any buffer is allocated.
							if(length < 0 || length > bm.getBodyLength())return;
							byte[] buffer = new byte[length]; 
							bm.readBytes(buffer);
							String md5 = bm.getStringProperty("md5");
							String bufferMd5 = DigestUtils.md5Hex(buffer);
							// A digest mismatch, or an md5 property that is absent, drops the
							// message without logging.
							if(!bufferMd5.equals(md5))return;
							EventArg arg = MessageSerializeUtils.toObject(buffer, EventArgImpl.class);
							if(arg == null)return;
							if(listeners != null && listeners.size() > 0){
								for(EventListener el : listeners){
									// Reduces to: the listener code is "*" or equals the event's
									// code; the "*" check first also keeps a null event code from
									// reaching equals.
									if((!"*".equals(el.getEventCode()) && el.getEventCode().equals(arg.getEventCode()))
											|| "*".equals(el.getEventCode())){
										// Each listener has its own catch, so one failing listener
										// does not stop the others.
										try{
											el.onEvent(arg);
										}catch(Exception e){
											logger.error(e.getMessage(), e);
										}
									}
								}
							}
						}else logger.error("事件未经过校验");
					}catch(Exception e){
						logger.error(e.getMessage(), e);
					}
				}
			});
			// Delivery to the message listener begins only when the connection starts, which is
			// why the listener is attached first.
			connection.start();
			logger.debug("启动消费端：" + thisName);
		} catch (Exception e) {
			// On failure the session or connection may already be set; destroy closes them.
			logger.error(e.getMessage(), e);
		}
	}

	private String getConsumerName(String name) {
		StringBuilder sb = new StringBuilder();
		sb.append("VirtualTopicConsumers.");
		sb.append(name);
		sb.append(".");
		sb.append(JMSContant.EVENT_DESTINATION);
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	@Override
	public void destroy() throws Exception {
		// 订阅失败时没有会话；关闭连接也停下它的分发线程
		if(this.session != null) this.session.close();
		if(this.connection != null) this.connection.close();
	}
}
