/*
 * Publishes events to a Kafka topic through the older javaapi producer. The producer configuration
 * is built once, in a static block, from entries copied out of the producer property file. When
 * loading returns null, the configuration is built from empty properties. Each publishEvent
 * creates, uses and closes its own producer, so no connection is kept between calls.
 */
package com.obvedex.framework.util.event.kafka;

import com.obvedex.framework.util.MessageSerializeUtils;
import com.obvedex.framework.util.PropertiesUtils;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventPublisher;

import java.util.Map;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class KafkaEventPublisher implements EventPublisher {
	
	static final Logger logger = LogManager.getLogger(KafkaEventPublisher.class);
	
	private static ProducerConfig producerConfig;
	
	private static final byte[] MESSAGE_TITLE = "EventArg".getBytes();
	
	static{
		Properties prop = new Properties();
		Properties config = PropertiesUtils.loadProperties(KafkaContant.PROP_FILE_NAME_PRODUCER);
		if(config != null){
			for(Map.Entry entry : config.entrySet()){
				prop.put(entry.getKey(), entry.getValue());
			}
		}
		producerConfig = new ProducerConfig(prop);
	}

	/* (non-Javadoc)
	 * @see com.obvedex.framework.util.event.EventPublisher#publishEvent(com.obvedex.framework.util.event.EventArg)
	 */
	@Override
	public void publishEvent(EventArg event) {
		
		Producer<byte[], byte[]> producer = null;
		try {
			producer = new Producer<byte[], byte[]>(producerConfig);
			byte[] buffer = MessageSerializeUtils.toBytes(event);
			// Every message carries the same fixed key bytes, with the serialized event as its
			// value.
			KeyedMessage<byte[], byte[]> message = new KeyedMessage<byte[], byte[]>(KafkaContant.TOPIC, MESSAGE_TITLE, buffer);
			producer.send(message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Closed in finally so the producer is released even when serialization or send
			// throws.
			if(producer != null) producer.close();
		}
	}
}
