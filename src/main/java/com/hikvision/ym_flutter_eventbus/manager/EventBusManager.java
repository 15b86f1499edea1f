/*
 * Fans every event-bus call out to two buses: a FlutterEventBus that forwards events to Flutter,
 * and a native bus that the host must supply through setNativeEventBus before any register,
 * unregister, post or sticky call, or checkNotNull throws. Maps bound for Flutter leave through
 * Observable, so a listener subscribes as an observer of the singleton and receives each map in
 * update.
 */
package com.hikvision.ym_flutter_eventbus.manager;

import com.hikvision.ym_flutter_eventbus.proxy.FlutterEventBus;
import com.hikvision.ym_flutter_eventbus.proxy.IEventBus;

import java.util.Map;
import java.util.Observable;

/**
 * 事件总线管理器
 */
public class EventBusManager extends Observable implements IEventBus{
    private IEventBus nativeEventBus;
    private final IEventBus flutterEventBus=new FlutterEventBus();

    /**
     * 单例模式
     */
    public static EventBusManager getInstance() {
        return SingleTon.instance;
    }

    /**
     * 设置原生事件总线，也支持自定义
     * @param nativeEventBus 原生事件总线
     */
    public void setNativeEventBus(IEventBus nativeEventBus) {
        this.nativeEventBus = nativeEventBus;
    }

    /**
     * 向flutter发送事件
     * @param arguments 发送的数据
     */
    public void sendFlutterEvent(Map<String,Object> arguments) {
        // Observable only notifies when its changed flag is set, so without setChanged every event
        // would be dropped.
        setChanged();
        notifyObservers(arguments);
    }

    @Override
    public void register(Object obj) {
        checkNotNull();
        nativeEventBus.register(obj);
        flutterEventBus.register(obj);
    }

    private void checkNotNull() {
        if (nativeEventBus == null) {
            throw new NullPointerException("u have to set your own native eventbus proxy");
        }
    }

    @Override
    public void unregister(Object obj) {
        checkNotNull();
        nativeEventBus.unregister(obj);
        flutterEventBus.unregister(obj);
    }

    @Override
    public void post(String eventTag, Object event) {
        checkNotNull();
        // The Flutter bus is posted first, so a failure in the native bus still leaves the Flutter
        // side notified.
        flutterEventBus.post(eventTag,event);
        nativeEventBus.post(eventTag,event);
    }

    @Deprecated
    public void post(Object event) {
        post(IEventBus.EVENT_BUS_DEFAULT_TAG,event);
    }

    /**
     * Falls back to the shared default tag, the same one the deprecated post(Object) uses.
     */
    public void postSticky(Object event){
        postSticky(IEventBus.EVENT_BUS_DEFAULT_TAG,event);
    }

    @Override
    public void postSticky(String eventTag, Object event) {
        checkNotNull();
        flutterEventBus.postSticky(eventTag,event);
        nativeEventBus.postSticky(eventTag,event);
    }

    @Override
    public void removeStickyEvent(Class<?> eventType) {
        checkNotNull();
        flutterEventBus.removeStickyEvent(eventType);
        nativeEventBus.removeStickyEvent(eventType);
    }

    /**
     * 单例模式实现
     */
    private static class SingleTon {
        /**
         * Created once, when getInstance first loads the holder class.
         */
        private static final EventBusManager instance = new EventBusManager();
    }

    private EventBusManager() {
    }
}
