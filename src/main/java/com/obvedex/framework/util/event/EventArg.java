package com.obvedex.framework.util.event;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Event payload that must stay Serializable, so every parameter value has to be Serializable.
 */
public interface EventArg extends Serializable {

    /**
     * 获取发送方
     * 
     * @return String
     */
    String getSender();

    /**
     * 获取发送时间
     * 
     * @return Date
     */
    Date getSendTime();

    /**
     * 获取事件代码
     * 
     * @return String
     */
    String getEventCode();

    /**
     * 获取事件名称
     * 
     * @return String
     */
    String getEventName();

    /**
     * 获取参数
     * 
     * @return Map&lt;String, Serializable&gt;
     */
    Map<String, Serializable> getParameters();

    /**
     * 根据key获取参数
     * 
     * @param key key
     * @param clazz 参数class类型，用于转换
     * @param <T> 参数的范型
     * @return 返回结果
     */
    <T> T getParameter(String key, Class<T> clazz);
}
