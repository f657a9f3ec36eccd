/*
 * Starts an in-process Kafka broker and checks that published events reach only the listeners for
 * their event code. The broker's listener address and ZooKeeper come from the same producer and
 * consumer property files that the publisher and subscriber read, so the clients connect to this
 * broker with no further setup.
 */
package com.obvedex.framework.util;

import static org.junit.Assert.*;

import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.kafka.KafkaContant;
import com.obvedex.framework.util.event.kafka.KafkaEventPublisher;
import com.obvedex.framework.util.event.kafka.KafkaEventSubscriber;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import kafka.admin.AdminUtils;
import kafka.admin.RackAwareMode;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.utils.ZkUtils;

import org.apache.kafka.common.utils.Time;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.Option;

/** 进程内 Kafka 上的事件，地址取发布的 kafka-*.properties；服务随测试JVM结束 */
public class KafkaEventsTest {

	static KafkaServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The returned connect string is used below for topic administration. It is expected to be
		// the same ZooKeeper as zookeeper.connect in the consumer properties.
		String zkUrl = TestServers.zooKeeper();
		Properties props = new Properties();
		props.put("broker.id", "0");
		props.put("listeners", "PLAINTEXT://"
				+ PropertiesUtils.loadProperties(KafkaContant.PROP_FILE_NAME_PRODUCER).getProperty("metadata.broker.list"));
		props.put("zookeeper.connect", PropertiesUtils.loadProperties(KafkaContant.PROP_FILE_NAME_CONSUMER).getProperty("zookeeper.connect"));
		props.put("log.dirs", Files.createTempDirectory("kafka").toString());
		props.put("num.partitions", "1");
		// With only one broker, the internal offsets topic cannot have Kafka's default replication
		// of 3, so it is set to 1.
		props.put("offsets.topic.replication.factor", "1");
		server = new KafkaServer(new KafkaConfig(props), Time.SYSTEM, Option.<String>empty(),
				KafkaServer.$lessinit$greater$default$4());
		server.startup();
		ZkUtils zk = ZkUtils.apply(zkUrl, 10000, 10000, false);
		// The event topic is created up front with one partition and one replica.
		AdminUtils.createTopic(zk, KafkaContant.TOPIC, 1, 1, new Properties(), RackAwareMode.Disabled$.MODULE$);
		// Waits up to 100 × 100 ms = 10 s for the partition to get a leader, so the first publish
		// does not race topic startup.
		for (int i = 0; i < 100 && zk.getLeaderForPartition(KafkaContant.TOPIC, 0).isEmpty(); i++) {
			Thread.sleep(100);
		}
		zk.close();
	}

	@Test
	public void eventsReachListenersOfTheirCode() throws Exception {
		RecordingListener a = new RecordingListener("A"), b = new RecordingListener("B");
		KafkaEventSubscriber subscriber = new KafkaEventSubscriber();
		subscriber.setName("k1");
		subscriber.setListeners(Arrays.asList(a, b));
		// afterPropertiesSet runs before subscribeEvent, in the order a Spring container would
		// call them.
		subscriber.afterPropertiesSet();
		subscriber.subscribeEvent();

		// The publisher needs no setup here: it takes its settings from the producer properties
		// file.
		KafkaEventPublisher publisher = new KafkaEventPublisher();
		publisher.publishEvent(RecordingListener.event("A", "p", "va"));
		publisher.publishEvent(RecordingListener.event("B", "p", "vb"));
		EventArg got = a.poll(20000);
		assertEquals("A", got.getEventCode());
		assertEquals("va", got.getParameter("p", String.class));
		assertEquals("vb", b.poll(20000).getParameter("p", String.class));
		// After one event each, both listeners must be empty. poll(0) checks without waiting.
		assertNull(a.poll(500));
		assertNull(b.poll(0));
	}
}
