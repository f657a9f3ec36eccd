/*
 * Holds the ActiveMQ virtual topic name shared by the JMS publisher and subscriber.
 */
package com.obvedex.framework.util.event.jms;

public abstract class JMSContant {

	public static final String EVENT_DESTINATION = "VirtualTopic.HTT_EVENTS";
}
