/*
 * Names the Kafka event topic and the property file paths for producer and consumer settings.
 */
package com.obvedex.framework.util.event.kafka;

public abstract class KafkaContant {
	
	public static final String TOPIC = "HTT_EVENTS";
	
	public static final String PROP_FILE_NAME_PRODUCER = "/kafka-producer.properties";
	
	public static final String PROP_FILE_NAME_CONSUMER = "/kafka-consumer.properties";
}
