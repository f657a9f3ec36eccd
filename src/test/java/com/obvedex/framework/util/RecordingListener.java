/*
 * Test EventListener that registers for one event code and queues each event it receives, so a
 * test can wait for an event or confirm none arrived. The static event helper builds the events
 * that the tests publish.
 */
package com.obvedex.framework.util;

import com.obvedex.framework.util.event.EventArg;
import com.obvedex.framework.util.event.EventArgImpl;
import com.obvedex.framework.util.event.EventListener;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** 测试用的事件监听器：记下收到的事件 */
public class RecordingListener implements EventListener {

	final String code;

	/**
	 * A blocking queue lets the test thread wait for events delivered on consumer threads.
	 */
	final BlockingQueue<EventArg> received = new LinkedBlockingQueue<EventArg>();

	public RecordingListener(String code) {
		this.code = code;
	}

	public String getEventCode() {
		return code;
	}

	public void onEvent(EventArg eventArg) {
		received.add(eventArg);
	}

	public EventArg poll(long millis) throws InterruptedException {
		// Returns null on timeout. Tests use that null to assert that no event arrived.
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** 一个带发送者和参数的事件 */
	public static EventArgImpl event(String code, String key, Serializable value) {
		// The sender is always "tester", which ActiveMQTest asserts. The parameter value must be
		// Serializable so the event can be sent.
		EventArgImpl arg = new EventArgImpl();
		arg.setEventCode(code);
		arg.setSender("tester");
		arg.getParameters().put(key, value);
		return arg;
	}
}
