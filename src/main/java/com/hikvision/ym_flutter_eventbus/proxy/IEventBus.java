/*
 * Contract shared by the Flutter and native buses, plus the keys that frame channel messages: the
 * tag key names the listener tag and the data key holds the payload, both inbound and outbound.
 */
package com.hikvision.ym_flutter_eventbus.proxy;

/**
 * 事件总线代理接口，可自定义实现
 * {@link IEventBus#KEY_EVENT_BUS_FLUTTER_DATA}，发送到flutter侧时的数据字段
 */
public interface IEventBus {

    /**
     * eventbus注册方法
     */
    void register(Object obj);

    /**
     * 反注册EventBus
     */
    void unregister(Object obj);

    /**
     * 发送event
     */
    void post(String eventTag,Object event);


    /**
     * 发送sticky event
     */
    void postSticky(String eventTag,Object event);

    void removeStickyEvent(Class<?> eventType);

    /**
     * 默认TAG
     */
    String EVENT_BUS_DEFAULT_TAG ="default_event_bus_tag";

    /**
     * event tag，用于标识flutter侧监听的tag
     */
    String KEY_EVENT_BUS_TAG ="event_bus_tag@";

    /**
     * flutter侧接收的数据key
     */
    String KEY_EVENT_BUS_FLUTTER_DATA ="event_bus_data@";
}
