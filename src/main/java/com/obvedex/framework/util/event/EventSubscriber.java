package com.obvedex.framework.util.event;

import java.util.List;

/**
 * Named group of listeners. Several listeners may share one event code, and subscribeEvent starts
 * the subscription.
 */
public interface EventSubscriber {

    /**
     * 获取事件订阅名称
     * 
     * @return 事件名称
     */
    String getName();

    /**
     * 设置事件名称
     * 
     * @param name 事件名称
     */
    void setName(String name);

    /**
     * 获取事件监听器
     * 
     * @return 可以有多个事件监听器
     */
    List<EventListener> getEventListeners(String eventCode);

    /**
     * 增加事件监听器
     * 
     * @param eventListener 事件监听器
     */
    void addEventListener(EventListener eventListener);

    /**
     * 订阅事件
     */
    void subscribeEvent();

}
