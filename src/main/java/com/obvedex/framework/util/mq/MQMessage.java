/*
 * Serializable carrier for a received message: its destination, id, time and payload. The fields
 * are plain getters and setters, with no validation.
 */
package com.obvedex.framework.util.mq;

import java.io.Serializable;
import java.util.Date;

/**
 * 收到的消息
 *
 */
public class MQMessage implements Serializable {

	/**
	 * A fixed version, so serialized instances stay compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/** 消息目的地 */
	private String destination;

	/** 消息ID */
	private String messageId;

	/** 消息时间 */
	private Date timstamp;

	/** 消息内容 */
	private Object innerMessage;

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Date getTimstamp() {
		return timstamp;
	}

	public void setTimstamp(Date timstamp) {
		this.timstamp = timstamp;
	}

	public Object getInnerMessage() {
		return innerMessage;
	}

	public void setInnerMessage(Object innerMessage) {
		this.innerMessage = innerMessage;
	}
}
