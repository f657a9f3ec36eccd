/*
 * Consumes events from a Kafka topic with the high-level consumer and dispatches each one to
 * listeners whose code matches exactly; no "*" wildcard is honoured here. Spring calls
 * afterPropertiesSet after injecting the name, and that call builds the consumer config that
 * subscribeEvent needs. subscribeEvent opens a connector, requests ten streams for the topic and
 * starts one thread per stream. Each thread blocks on its stream and hands decoded events to the
 * listeners.
 */
package com.obvedex.framework.util.event.kafka;

import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.PropertiesUtils;
import com.obvedex.framework.util.StringUtils;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventArgImpl;
import com.obvedex.framework.util.event.EventListener;
import com.obvedex.framework.util.event.EventSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class KafkaEventSubscriber implements EventSubscriber, InitializingBean {
	
	static final Logger logger = LogManager.getLogger(KafkaEventSubscriber.class);
	
	private String name;
	
	private List<EventListener> listeners = new ArrayList<EventListener>();
	
	private ConsumerConfig consumerConfig;
	
	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	public void setListeners(List<EventListener> listeners) {
		this.listeners = listeners;
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#getEventListeners()
	 */
	@Override
	public List<EventListener> getEventListeners(String eventCode) {
		// Same contract as the JMS subscriber: null when there are no listeners, otherwise the
		// exact matches, possibly none.
		if(listeners != null && listeners.size() > 0){
			List<EventListener> list = new ArrayList<EventListener>();
			for(EventListener el : listeners){
				if(el.getEventCode().equals(eventCode))list.add(el);
			}
			return list;
		}else return null;
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#addEventListener(com.obvedex.framework.util.event.EventListener)
	 */
	@Override
	public void addEventListener(EventListener listener) {
		this.listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventSubscriber#subscribeEvent()
	 */
	@Override
	public void subscribeEvent() {
		try {
			ConsumerConnector connector = Consumer.createJavaConsumerConnector(this.consumerConfig);
			Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
			topicCountMap.put(KafkaContant.TOPIC, 10); // 为该topic创建10个消费流
			Map<String, List<KafkaStream<byte[], byte[]>>> streamsMap
					= connector.createMessageStreams(topicCountMap);
			// Each thread receives this list object itself, so addEventListener later still
			// reaches running threads, while setListeners after subscribing does not.
			List<KafkaStream<byte[], byte[]>> streams = streamsMap.get(KafkaContant.TOPIC);
			
			for(KafkaStream<byte[], byte[]> stream : streams){
				EventSubscribeThread est = new EventSubscribeThread(stream, this.listeners);
				est.start();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}
	
	/**
	 * Drains one stream forever, so a running thread ties up one of the requested streams until
	 * the process ends.
	 */
	private static class EventSubscribeThread extends Thread{
		
		private KafkaStream<byte[], byte[]> stream;
		
		private List<EventListener> listeners;
		
		public EventSubscribeThread(KafkaStream<byte[], byte[]> stream, List<EventListener> listeners){
			this.stream = stream;
			this.listeners = listeners;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			ConsumerIterator<byte[], byte[]> streamIterator = stream.iterator();
			
			// 死循环
			while(streamIterator.hasNext()) {
				// The catch sits inside the loop, so a bad message or a failing decode is logged
				// and the thread moves on to the next message.
				try{
					MessageAndMetadata<byte[], byte[]> message = streamIterator.next();
					EventArg arg = MessageSerializeUtils.toObject(message.message(), EventArgImpl.class);
					if(arg != null && this.listeners != null && this.listeners.size() > 0){
						for(EventListener el : this.listeners){
							// Exact code match only; a null event code from the decoded event can
							// still match a listener whose code equals null-safe comparison fails
							// on, and such an exception is caught per listener.
							if(el.getEventCode().equals(arg.getEventCode())){
								try{
									el.onEvent(arg);
								}catch(Exception e){
									logger.error(e.getMessage(), e);
								}
							}
						}
					}
					// A 100 ms pause after each message limits each thread to about ten messages a
					// second, about a hundred across ten threads; an interrupt here is only
					// logged.
					sleep(100l);
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}
				
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Properties prop = new Properties();
		// The subscriber name becomes the consumer group, so subscribers sharing a name split the
		// topic's messages between them; consumer.id is random for each instance.
		prop.put("group.id", this.name);
		prop.put("consumer.id", StringUtils.createUUID());
		Properties config = PropertiesUtils.loadProperties(KafkaContant.PROP_FILE_NAME_CONSUMER);
		// File entries are copied last, so they override group.id and consumer.id when the file
		// sets them.
		if(config != null){
			for(Map.Entry entry : config.entrySet()){
				prop.put(entry.getKey(), entry.getValue());
			}
		}
		this.consumerConfig = new ConsumerConfig(prop);
	}

}
