/*
 * Holds one event's code, name, sender, send time and a map of serializable parameters; sendTime
 * is set from DateUtils.now() when the object is created. getParameter returns a stored value when
 * its class exactly equals the requested class, converts a fastjson JSONObject into the requested
 * type, and otherwise gives null.
 */
package com.obvedex.framework.util.event;

import com.alibaba.fastjson.JSONObject;
import com.obvedex.framework.util.DateUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class EventArgImpl implements EventArg {

    private static final long serialVersionUID = 7833965229543034643L;

    /** eventCode 事件号 */
    private String eventCode;

    /** eventName 事件名称 */
    private String eventName;

    /** 参数 */
    private Map<String, Serializable> parameters = new HashMap<String, Serializable>();

    /** sender 发送者 */
    private String sender;

    /** sendTime 发送时间 */
    private Date sendTime = DateUtils.now();

    @Override
    public String getEventCode() {
        return eventCode;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    @Override
    public String getSender() {
        return sender;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Replaces the whole map; a null map makes getParameter throw NullPointerException.
     */
    public void setParameters(Map<String, Serializable> parameters) {
        this.parameters = parameters;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getParameter(String key, Class<T> clazz) {
        Object obj = this.getParameters().get(key);
        if (obj != null) {
            // The classes must be identical, so a java.sql.Date requested as java.util.Date does
            // not match and gives null unless it is a JSONObject.
            if (obj.getClass() == clazz) {
                return (T)obj;
            } else if (obj instanceof JSONObject) {
                JSONObject jo = (JSONObject)obj;
                return JSONObject.toJavaObject(jo, clazz);
            }
        }
        return null;
    }

    @Override
    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

}
