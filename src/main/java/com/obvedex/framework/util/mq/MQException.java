/*
 * Checked exception for message queue operations, with optional message and wrapped cause.
 */
package com.obvedex.framework.util.mq;

public class MQException extends Exception{

	private static final long serialVersionUID = 1038108033325437712L;

	public MQException(){
		super();
	}
	
	public MQException(String msg){
		super(msg);
	}
	
	public MQException(String msg, Throwable throwable){
		super(msg,throwable);
	}
}
