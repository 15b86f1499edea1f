/*
 * Native-to-Flutter half of the bus: each post or sticky post becomes a two-entry map of tag and
 * payload that is handed to EventBusManager's observers. Registration and sticky removal do
 * nothing, and sticky posts are not retained.
 */
package com.hikvision.ym_flutter_eventbus.proxy;

import com.hikvision.ym_flutter_eventbus.manager.EventBusManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlutterEventBus implements IEventBus {
    @Override
    public void register(Object obj) {

    }

    @Override
    public void unregister(Object obj) {

    }

    @Override
    public void post(String eventTag,Object event) {
        sendFlutterEvent(eventTag,event);
    }

    @Override
    public void postSticky(String eventTag, Object event) {
        post(eventTag, event);
    }

    @Override
    public void removeStickyEvent(Class<?> eventType) {

    }

    private void sendFlutterEvent(String eventTag,Object data) {
        Map<String,Object> map=new HashMap<>(2);
        map.put(KEY_EVENT_BUS_TAG,eventTag);
        // JSONObjects, Strings and boxed Integer, Long, Float, Double and Boolean values pass
        // through unchanged; anything else, such as a bean, is first converted with fastjson
        // toJSON.
        map.put(KEY_EVENT_BUS_FLUTTER_DATA,(data instanceof JSONObject
                ||data instanceof Integer
                ||data instanceof String
                ||data instanceof Double
                ||data instanceof Long
                ||data instanceof Float
                ||data instanceof Boolean)?data: com.alibaba.fastjson.JSONObject.toJSON(data));
        EventBusManager.getInstance().sendFlutterEvent(map);
    }
}
