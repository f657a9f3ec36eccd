package com.obvedex.framework.util.event;

/**
 * Event handler that reports, through getEventCode, the event code it is tied to.
 */
public interface EventListener {

    String getEventCode();

    /**
     * 当事件产生时调用该方法
     * 
     * @param eventArg 事件信息
     */
    void onEvent(EventArg eventArg);
}
