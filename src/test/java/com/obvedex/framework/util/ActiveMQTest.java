/*
 * Runs an embedded, non-persistent ActiveMQ broker and checks the JMS code against it. The tests
 * cover event publishing and subscription by event code, rejection of messages that did not come
 * from the publisher, and delayed delivery. They also cover queue sends and listener add, remove,
 * clear and redelivery, and events raised by an AOP interceptor on annotated methods. All tests
 * share one broker and one connection factory, set up before the first test and stopped after the
 * last.
 */
package com.obvedex.framework.util;

import static org.junit.Assert.*;

import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventArgImpl;
import com.obvedex.framework.util.event.annotation.Event;
import com.obvedex.framework.util.event.jms.JMSEventPublisher;
import com.obvedex.framework.util.event.jms.JMSEventSubscriber;
import com.obvedex.framework.util.event.spring.EventMethodInterceptor;
import com.obvedex.framework.util.mq.MQException;
import com.obvedex.framework.util.mq.MQMessage;
import com.obvedex.framework.util.mq.MQMessageListener;
import com.obvedex.framework.util.mq.jms.JMSMessageListenerFactory;
import com.obvedex.framework.util.mq.jms.JMSMessageQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualTopic;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

/** 嵌入的 ActiveMQ 上的事件和消息队列 */
public class ActiveMQTest {

	static BrokerService broker;

	static ActiveMQConnectionFactory factory;

	/**
	 * Scheduler support is needed for the delayed event and the timed queue send below. With
	 * persistence and JMX turned off, nothing is left on disk.
	 */
	@BeforeClass
	public static void start() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setSchedulerSupport(true);
		broker.setUseJmx(false);
		// 订阅者使用的消费队列前缀是 VirtualTopicConsumers.<name>.
		VirtualTopic topic = new VirtualTopic();
		// With this prefix, a subscriber named s1 reads from the queue
		// VirtualTopicConsumers.s1.VirtualTopic.HTT_EVENTS, the queue used further down.
		topic.setPrefix("VirtualTopicConsumers.*.");
		VirtualDestinationInterceptor interceptor = new VirtualDestinationInterceptor();
		interceptor.setVirtualDestinations(new VirtualDestination[] { topic });
		broker.setDestinationInterceptors(new DestinationInterceptor[] { interceptor });
		// Port 0 lets the OS pick a free port. The publishable connect string then gives the port
		// that was actually bound.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		broker.waitUntilStarted();
		factory = new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getPublishableConnectString());
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.stop();
	}

	@Test
	public void eventsByCodeWithChecksAndDelay() throws Exception {
		// The listeners cover three cases: a matching code, the "*" code that receives every
		// event, and a code that must receive nothing.
		RecordingListener a = new RecordingListener("A"), all = new RecordingListener("*"), b = new RecordingListener("B");
		JMSEventSubscriber subscriber = new JMSEventSubscriber();
		subscriber.setName("s1");
		subscriber.setConnectionFactory(factory);
		subscriber.setListeners(Arrays.asList(a, all, b));
		subscriber.subscribeEvent();
		JMSEventPublisher publisher = new JMSEventPublisher();
		publisher.setConnectionFactory(factory);
		publisher.afterPropertiesSet();

		publisher.publishEvent(RecordingListener.event("A", "p", "v"));
		EventArg got = a.poll(5000);
		assertEquals("A", got.getEventCode());
		assertEquals("tester", got.getSender());
		assertEquals("v", got.getParameter("p", String.class));
		assertEquals("A", all.poll(5000).getEventCode());
		// A null result within the timeout shows that an event for A was not given to B's
		// listener.
		assertNull(b.poll(300));

		// This message carries a correctly serialized event and a matching length property, but it
		// is written straight into the subscriber's queue instead of going through the publisher.
		Connection connection = factory.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		BytesMessage unchecked = session.createBytesMessage();
		byte[] body = MessageSerializeUtils.toBytes(RecordingListener.event("A", "p", "v"));
		unchecked.writeBytes(body);
		unchecked.setIntProperty("length", body.length);
		session.createProducer(new ActiveMQQueue("VirtualTopicConsumers.s1.VirtualTopic.HTT_EVENTS")).send(unchecked);
		// Even the catch-all listener sees nothing, so the subscriber requires more than the body
		// and the length before it delivers.
		assertNull(all.poll(1000));
		connection.close();

		// The delay is given once as a long (2000) and once as an int (1500); both types must be
		// honoured.
		EventArgImpl delayed = RecordingListener.event("A", "delay", 2000L);
		long sent = System.currentTimeMillis();
		publisher.publishEvent(delayed);
		publisher.publishEvent(RecordingListener.event("A", "delay", 1500));
		// The 1500 ms event was sent second but arrives first. Each poll is checked against its
		// own minimum elapsed time.
		assertNotNull(a.poll(6000));
		assertTrue(System.currentTimeMillis() - sent >= 1500);
		assertNotNull(a.poll(6000));
		assertTrue(System.currentTimeMillis() - sent >= 2000);
		publisher.destroy();
		subscriber.destroy();
	}

	@Test
	public void queueSendAndListeners() throws Exception {
		JMSMessageQueue queue = new JMSMessageQueue();
		queue.setConnectionFactory(factory);
		queue.afterPropertiesSet();
		final BlockingQueue<MQMessage> received = new LinkedBlockingQueue<MQMessage>();
		// Returning 1 tells the listener factory that the message was handled.
		MQMessageListener listener = message -> {
			received.add(message);
			return 1;
		};
		JMSMessageListenerFactory listeners = new JMSMessageListenerFactory();
		listeners.setConnectionFactory(factory);
		listeners.createListener(new ActiveMQQueue("q1"), listener);

		assertEquals(1, queue.send("q1", "hello"));
		MQMessage got = received.poll(5, TimeUnit.SECONDS);
		assertEquals("queue://q1", got.getDestination());
		assertNotNull(got.getMessageId());
		assertNotNull(got.getTimstamp());
		assertEquals("hello", got.getInnerMessage());

		Date at = new Date(System.currentTimeMillis() + 1500);
		queue.send("q1", "later", at);
		got = received.poll(6, TimeUnit.SECONDS);
		assertEquals("later", got.getInnerMessage());
		// Delivery must not happen before the requested time.
		assertFalse(new Date().before(at));
		// 每次发送的会话和生产者都已关闭
		assertEquals(0, broker.getDestination(new ActiveMQQueue("q1")).getDestinationStatistics().getProducers().getCount());

		Thread.sleep(100);
		// A new but equal ActiveMQQueue and the same listener object are enough to find and remove
		// the registration.
		listeners.removeListener(new ActiveMQQueue("q1"), listener);
		queue.send("q1", "nobody");
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));

		JMSMessageListenerFactory configured = new JMSMessageListenerFactory();
		configured.setConnectionFactory(factory);
		// The cast to Destination fixes the map's key type so that it matches setListeners.
		configured.setListeners(Collections.singletonMap((Destination) new ActiveMQQueue("q2"),
				(List<MQMessageListener>) Collections.singletonList(listener)));
		// Listeners given through setListeners start consuming only after init.
		configured.init();
		queue.send(new ActiveMQQueue("q2"), "configured");
		assertEquals("configured", received.poll(5, TimeUnit.SECONDS).getInnerMessage());

		// 监听抛出异常或返回0时，消息重新投递
		final AtomicInteger calls = new AtomicInteger();
		// Traced: call 1 throws, call 2 returns 0, and call 3 delegates to the recording listener,
		// which returns 1. That gives one received message and a count of exactly 3.
		listeners.createListener(new ActiveMQQueue("q3"), message -> {
			if (calls.incrementAndGet() == 1) {
				throw new MQException("first");
			}
			return calls.get() == 2 ? 0 : listener.onMessage(message);
		});
		queue.send("q3", "again");
		// The long timeout leaves room for two redeliveries.
		assertEquals("again", received.poll(8, TimeUnit.SECONDS).getInnerMessage());
		assertEquals(3, calls.get());

		// clear 之后旧的消费者不再取走消息
		listeners.clear();
		queue.send("q3", "after clear");
		// This pause gives any consumer still open after clear a chance to take the message. The
		// later assertion would then fail.
		Thread.sleep(300);
		listeners.createListener(new ActiveMQQueue("q3"), listener);
		assertEquals("after clear", received.poll(5, TimeUnit.SECONDS).getInnerMessage());

		try {
			// A null destination is rejected with IllegalArgumentException.
			queue.send(null, "x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	public static class Orders {
		/**
		 * args builds the event parameters from the first method argument. expression is evaluated
		 * against the return value, so only calls that return true publish PAID.
		 */
		@Event(code = "PAID", args = "{'orderId': #p0}", expression = "#result")
		public boolean pay(String orderId, boolean ok) {
			return ok;
		}
	}

	@Test
	public void eventsFromAnnotatedMethods() throws Exception {
		RecordingListener paid = new RecordingListener("PAID");
		JMSEventSubscriber subscriber = new JMSEventSubscriber();
		subscriber.setName("s2");
		subscriber.setConnectionFactory(factory);
		subscriber.setListeners(Collections.singletonList(paid));
		subscriber.subscribeEvent();
		JMSEventPublisher publisher = new JMSEventPublisher();
		publisher.setConnectionFactory(factory);
		publisher.afterPropertiesSet();
		EventMethodInterceptor interceptor = new EventMethodInterceptor();
		interceptor.setEventPublisher(publisher);
		// The proxy wraps a real Orders object, so the interceptor runs around each call to pay.
		ProxyFactory proxy = new ProxyFactory(new Orders());
		proxy.addAdvice(interceptor);
		Orders orders = (Orders) proxy.getProxy();

		// This call returns false, so it publishes nothing. The final null poll confirms that only
		// the o2 event was sent.
		assertFalse(orders.pay("o1", false));
		assertTrue(orders.pay("o2", true));
		EventArg got = paid.poll(5000);
		assertEquals("o2", got.getParameter("orderId", String.class));
		// The sender recorded is the target class name, not a fixed sender string.
		assertEquals(Orders.class.getName(), got.getSender());
		assertNull(paid.poll(500));
		publisher.destroy();
		subscriber.destroy();
	}
}
