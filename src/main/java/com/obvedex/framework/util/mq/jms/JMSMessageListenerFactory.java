/*
 * Connects JMS consumers to MQMessageListener callbacks kept in a map keyed by Destination. init
 * opens a consumer for each destination already in the map, and createListener opens one when a
 * destination is first registered. Each consumer has its own connection and client-acknowledge
 * session. Incoming messages are converted to MQMessage and handed to every listener registered
 * for the message's JMS destination. The message is acknowledged only when all listeners succeed;
 * otherwise the session is recovered for redelivery. clear empties the map and closes every
 * tracked connection.
 */
package com.obvedex.framework.util.mq.jms;

import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.mq.MQMessage;
import com.obvedex.framework.util.mq.MQMessageListener;
import com.obvedex.framework.util.mq.MQMessageListenerFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JMSMessageListenerFactory implements MQMessageListenerFactory{

	static final Logger logger = LogManager.getLogger(JMSMessageListenerFactory.class);
	
	private ConnectionFactory connectionFactory;
	
	/**
	 * Read by consumer threads at delivery time and changed by registration calls; setListeners
	 * swaps in the caller's map, which init and later deliveries then use.
	 */
	private Map<Destination,List<MQMessageListener>> listeners = new ConcurrentHashMap<Destination,List<MQMessageListener>>();
	
	/** 各监听的连接，clear 时关闭 */
	private List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setListeners(Map<Destination, List<MQMessageListener>> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Covers only destinations present at call time, so setListeners must run first; destinations
	 * added later through createListener open their own consumer.
	 */
	public void init(){
		Set<Destination> keys = this.listeners.keySet();
		for(Destination des : keys){
			createDestinationListener(des);
		}
	}
	
	/**
	 * CLIENT_ACKNOWLEDGE lets the listener decide when a message counts as consumed. The
	 * connection is started only after the listener is attached, so no message arrives before
	 * there is someone to take it.
	 */
	private void createDestinationListener(Destination des){
		Connection connection = null;
		try{
			connection = connectionFactory.createConnection();
			connections.add(connection);
			Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(des);
			//注册消息监听对象
			JMSMessageListener jmsMessageListener = new JMSMessageListener(session);
			consumer.setMessageListener(jmsMessageListener);
			connection.start();
		}catch(JMSException e){
			e.printStackTrace();
			logger.error(e.getMessage(),e);
			// Removes the half-built connection from the list again; connection may still be null
			// if createConnection itself failed.
			closeConnection(connection);
		}
	}
	
	/**
	 * Close errors are only logged, so one failing connection does not stop clear from closing the
	 * rest.
	 */
	private void closeConnection(Connection connection){
		if(connection == null){
			return;
		}
		connections.remove(connection);
		try{
			connection.close();
		}catch(JMSException e){
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Objects other than Destination are ignored without error; unlike JMSMessageQueue, no String
	 * is turned into a queue here.
	 */
	public void createListener(Object destination, MQMessageListener messageListener) {
		if(!(destination instanceof Destination)){
			return;
		}
		Destination des = (Destination)destination;
		if(listeners.containsKey(des)){
			List<MQMessageListener> ls = listeners.get(des);
			ls.add(messageListener);
		}else{
			// A copy-on-write list lets consumer threads iterate while listeners are added or
			// removed; the map entry is stored before the consumer opens, so the first delivery
			// finds it.
			List<MQMessageListener> ls = new CopyOnWriteArrayList<MQMessageListener>(); 
			ls.add(messageListener);
			listeners.put(des, ls);
			createDestinationListener(des);
		}
	}

	/**
	 * Only the callback goes; the destination key and its consumer stay, and an emptied list makes
	 * deliveries return early.
	 */
	public void removeListener(Object destination, MQMessageListener messageListener) {
		if(!(destination instanceof Destination)){
			return;
		}
		final Destination des = (Destination)destination;
		if(listeners.containsKey(des)){
			listeners.get(des).remove(messageListener);
		}
	}
	
	/**
	 * connections iterates over a snapshot, so closeConnection can remove entries while this loop
	 * runs.
	 */
	public void clear(){
		listeners.clear();
		// 关闭连接，旧的消费者不再取走消息
		for(Connection connection : connections){
			closeConnection(connection);
		}
	}

	/**
	 * Inner class, so each delivery reads the factory's current listeners map; it keeps its own
	 * session to call recover on it.
	 */
	private class JMSMessageListener implements MessageListener{

		private final Session session;

		JMSMessageListener(Session session){
			this.session = session;
		}

		public void onMessage(Message message) {
			logger.info("收到消息："+message);
			// 全部监听处理成功才确认消息，否则恢复会话，让消息重新投递
			boolean handled = true;
			try{
				//根据消息获取消息订阅者
				Destination des = message.getJMSDestination();
				if(!listeners.containsKey(des)){
					return;
				}
				List<MQMessageListener> ls = listeners.get(des);
				if(ls == null || ls.size() <=0){
					return;
				}
				MQMessage msg = new MQMessage();
				msg.setDestination(message.getJMSDestination().toString());
				msg.setMessageId(message.getJMSMessageID());
				// A JMS timestamp of 0 means none was set, so it maps to null.
				msg.setTimstamp(message.getJMSTimestamp() >0 ? new Date(message.getJMSTimestamp()) : null);
				if(message instanceof BytesMessage ){
					BytesMessage bm = (BytesMessage)message;
					// The sender stores the payload byte count in the length property
					// (JMSMessageQueue does this), so a 120-byte payload gives a 120-byte buffer
					// that readBytes fills exactly.
					byte[] buffer = new byte[bm.getIntProperty("length")];
					bm.readBytes(buffer);
					Serializable object = MessageSerializeUtils.toObject(buffer, Serializable.class);
					msg.setInnerMessage(object);
				}else if(message instanceof TextMessage){
					String str = ((TextMessage)message).getText();
					msg.setInnerMessage(str);
				}else{
					// For other message types the body is dropped and only the message properties
					// are passed on, as a map.
					HashMap<String,Object> map = new HashMap<String,Object>();
					@SuppressWarnings("unchecked")
					Enumeration<String> enumeration = message.getPropertyNames();
					while(enumeration.hasMoreElements()){
						String key = enumeration.nextElement();
						map.put(key, message.getObjectProperty(key));
					}
					msg.setInnerMessage(map);
				}
				// Every listener is called even after one fails. For example, if one listener
				// returns 1 and another returns 0, handled becomes false, the message is
				// recovered, and both see it again on redelivery.
				for(MQMessageListener listener : ls){
					try {
						if(listener.onMessage(msg) <= 0){
							handled = false;
						}
					} catch (Exception e) {
						handled = false;
						logger.error(e.getMessage(),e);
					}
				}
				if(handled){
					// In client-acknowledge mode this acknowledges everything the session has
					// consumed; each session here has a single consumer.
					message.acknowledge();
				}
			}catch(Exception e){
				// Errors during lookup or conversion also lead to recovery rather than
				// acknowledgement.
				handled = false;
				e.printStackTrace();
			}
			if(!handled){
				try{
					session.recover();
				}catch(JMSException e){
					logger.error(e.getMessage(),e);
				}
			}
		}
		
	};
}
