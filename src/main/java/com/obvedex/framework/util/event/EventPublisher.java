package com.obvedex.framework.util.event;

/**
 * Single entry point for publishing an EventArg; delivery is left to the implementation.
 */
public interface EventPublisher {

    /**
     * 发布事件
     * 
     * @param eventArg 事件参数
     */
    void publishEvent(EventArg eventArg);
}
