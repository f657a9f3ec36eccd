package com.obvedex.framework.util.mq.jms;

import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.mq.MQMessage;
import com.obvedex.framework.util.mq.MQMessageListener;
import com.obvedex.framework.util.mq.MQMessageListenerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
	
	private Map<Destination,List<MQMessageListener>> listeners = new HashMap<Destination,List<MQMessageListener>>();
	
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setListeners(Map<Destination, List<MQMessageListener>> listeners) {
		this.listeners = listeners;
	}

	public void init(){
		Set<Destination> keys = this.listeners.keySet();
		for(Destination des : keys){
			createDestinationListener(des);
		}
	}
	
	private void createDestinationListener(Destination des){
		try{
			Connection connection = connectionFactory.createConnection();
			Session   session    = connection.createSession(Boolean.FALSE, Session.CLIENT_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(des);
			//注册消息监听对象
			JMSMessageListener jmsMessageListener = new JMSMessageListener();
			consumer.setMessageListener(jmsMessageListener);
			connection.start();
		}catch(JMSException e){
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		}
	}
	
	public void createListener(Object destination, MQMessageListener messageListener) {
		if(!(destination instanceof Destination)){
			return;
		}
		Destination des = (Destination)destination;
		if(listeners.containsKey(des)){
			List<MQMessageListener> ls = listeners.get(des);
			ls.add(messageListener);
		}else{
			List<MQMessageListener> ls = new ArrayList<MQMessageListener>(); 
			ls.add(messageListener);
			listeners.put(des, ls);
			createDestinationListener(des);
		}
	}

	public void removeListener(Object destination, MQMessageListener messageListener) {
		if(!(destination instanceof Destination)){
			return;
		}
		final Destination des = (Destination)destination;
		if(listeners.containsKey(des)){
			listeners.get(des).remove(messageListener);
		}
	}
	
	public void clear(){
		listeners.clear();
	}

	private class JMSMessageListener implements MessageListener{

		public void onMessage(Message message) {
			logger.info("收到消息："+message);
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
				msg.setTimstamp(message.getJMSTimestamp() >0 ? new Date(message.getJMSTimestamp()) : null);
				if(message instanceof BytesMessage ){
					BytesMessage bm = (BytesMessage)message;
					byte[] buffer = new byte[bm.getIntProperty("length")];
					bm.readBytes(buffer);
					Serializable object = MessageSerializeUtils.toObject(buffer, Serializable.class);
					msg.setInnerMessage(object);
				}else if(message instanceof TextMessage){
					String str = ((TextMessage)message).getText();
					msg.setInnerMessage(str);
				}else{
					HashMap<String,Object> map = new HashMap<String,Object>();
					@SuppressWarnings("unchecked")
					Enumeration<String> enumeration = message.getPropertyNames();
					while(enumeration.hasMoreElements()){
						String key = enumeration.nextElement();
						map.put(key, message.getObjectProperty(key));
					}
					msg.setInnerMessage(map);
				}
				message.acknowledge();
				for(MQMessageListener listener : ls){
					try {
						listener.onMessage(msg);
					} catch (Exception e) {
						logger.error(e.getMessage(),e);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	};
}
