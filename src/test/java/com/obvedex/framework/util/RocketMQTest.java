/*
 * Starts an in-process RocketMQ name server and broker in a temporary directory, then checks
 * tag-based event delivery and the message-queue send paths against them. The servers are never
 * stopped; they end with the JVM.
 */
package com.obvedex.framework.util;

import static org.junit.Assert.*;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;
import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.rocketmq.RocketMQContant;
import com.obvedex.framework.util.event.rocketmq.RocketMQEventPublisher;
import com.obvedex.framework.util.event.rocketmq.RocketMQEventSubscriber;
import com.obvedex.framework.util.mq.rockmq.RocketMQDestination;
import com.obvedex.framework.util.mq.rockmq.RockerMQMessageQueue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;
import org.junit.BeforeClass;
import org.junit.Test;

/** 进程内 RocketMQ 上的事件和消息队列；服务随测试JVM结束 */
public class RocketMQTest {

	/**
	 * Fixed ports are used throughout: 19876 for the name server, 10911 for the broker and 10912
	 * for HA. All must be free.
	 */
	static final String NAME_SERVER = "127.0.0.1:19876";

	static final String QUEUE_TOPIC = "MQ_TEST";

	@BeforeClass
	public static void start() throws Exception {
		// Set before any controller or client is created, so that every side uses the same
		// remoting version.
		System.setProperty("rocketmq.remoting.version", String.valueOf(MQVersion.CurrentVersion));
		String home = Files.createTempDirectory("rocketmq").toString();
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setRocketmqHome(home);
		// Keeping the kv config inside the temporary home means the run writes nothing outside it.
		namesrvConfig.setKvConfigPath(home + "/kv.json");
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(19876);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		assertTrue(namesrv.initialize());
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setRocketmqHome(home);
		brokerConfig.setNamesrvAddr(NAME_SERVER);
		brokerConfig.setBrokerIP1("127.0.0.1");
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(10911);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(home + "/store");
		store.setStorePathCommitLog(home + "/store/commitlog");
		store.setHaListenPort(10912);
		// A 4 MiB commit-log file and small consume-queue files keep the temporary store small.
		store.setMapedFileSizeCommitLog(4 * 1024 * 1024);
		store.setMapedFileSizeConsumeQueue(60000);
		BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
		assertTrue(broker.initialize());
		broker.start();
		for (String topic : new String[] { RocketMQContant.TOPIC, QUEUE_TOPIC }) {
			// Each topic gets one read queue and one write queue, with permission 6 (read and
			// write).
			broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
		}
		// Registers the topic routes with the name server so that clients can find them.
		broker.registerBrokerAll(true, false);
	}

	@Test
	public void eventsByTag() throws Exception {
		RecordingListener a = new RecordingListener("A"), all = new RecordingListener("*"), b = new RecordingListener("B");
		RocketMQEventSubscriber subscriber = new RocketMQEventSubscriber();
		subscriber.setName("events_sub");
		subscriber.setNameServerAddr(NAME_SERVER);
		subscriber.setListeners(Arrays.asList(a, all, b));
		subscriber.subscribeEvent();
		// Gives the subscriber time to be assigned the topic's queue before the event is
		// published.
		Thread.sleep(3000);

		RocketMQEventPublisher publisher = new RocketMQEventPublisher();
		publisher.setNameServerAddr(NAME_SERVER);
		publisher.publishEvent(RecordingListener.event("A", "p", "v"));
		EventArg got = a.poll(20000);
		assertEquals("A", got.getEventCode());
		assertEquals("v", got.getParameter("p", String.class));
		assertEquals("A", all.poll(5000).getEventCode());
		assertNull(b.poll(500));
	}

	@Test
	public void queueSend() throws Exception {
		final BlockingQueue<MessageExt> received = new LinkedBlockingQueue<MessageExt>();
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("queue_reader");
		consumer.setNamesrvAddr(NAME_SERVER);
		// Reading from the first offset means messages sent before the consumer is assigned a
		// queue are still delivered.
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		consumer.subscribe(QUEUE_TOPIC, "*");
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
			received.addAll(msgs);
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();

		RockerMQMessageQueue queue = new RockerMQMessageQueue();
		queue.setNameServerAddr(NAME_SERVER);
		assertEquals(1, queue.send(QUEUE_TOPIC, "plain"));
		// A RocketMQDestination sends with its tag, and a plain string sends without one. Both
		// return 1.
		assertEquals(1, queue.send(new RocketMQDestination(QUEUE_TOPIC, "T1"), "tagged"));
		// An unsupported destination type returns 0 instead of throwing.
		assertEquals(0, queue.send(42, "x"));
		try {
			// Timed sends are not supported on this queue, so they throw NotImplementedException.
			queue.send(QUEUE_TOPIC, "x", new Date());
			fail();
		} catch (NotImplementedException expected) {
		}

		MessageExt first = received.poll(20, TimeUnit.SECONDS), second = received.poll(5, TimeUnit.SECONDS);
		// The two messages can arrive in either order. Swapping them here makes first the untagged
		// one.
		if ("T1".equals(first.getTags())) {
			MessageExt t = first;
			first = second;
			second = t;
		}
		// The body is the MessageSerializeUtils form of the payload, not the raw string bytes.
		assertArrayEquals(MessageSerializeUtils.toBytes("plain"), first.getBody());
		assertArrayEquals(MessageSerializeUtils.toBytes("tagged"), second.getBody());
		assertEquals("T1", second.getTags());
		consumer.shutdown();
	}
}
