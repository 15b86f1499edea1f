/*
 * Deprecated analytics facade reached through a lazily created singleton. The MEvent overloads
 * check that the event has both an id and a description. They then reshape it into the string or
 * map forms and hand it to the base onEvent overloads. ParamsKeys holds shared key names for event
 * maps.
 */
package com.hikvision.logisticscloud.analysis;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Event analytics entry point; the underlying reporting methods are no-ops.
 *
 * @deprecated
 */
@Deprecated
public class EventAnalytics {

    /**
     * volatile, so the double-checked locking in getInstance cannot publish a partly built object;
     * the second null check inside the lock stops two threads from each creating one.
     */
    private static volatile EventAnalytics mInstance;

    public void init() {
    }

    public static EventAnalytics getInstance() {
        if (mInstance == null) {
            synchronized (EventAnalytics.class) {
                if (mInstance == null) {
                    mInstance = new EventAnalytics();
                }
            }
        }
        return mInstance;
    }


    public void onEvent(Context context, int eventId) {
    }


    public void onEvent(Context context, String eventId, String value) {
    }


    public void onEvent(Context context, String eventId, Map<String, String> value) {
    }


    /**
     * 用于埋点信息上传
     *
     * @param context
     * @param mEvent
     */
    public void onEvent(Context context, MEvent mEvent) {

        // mEvent must not be null; an id or description that is null or empty drops the event
        // without any report.
        final String id = mEvent.getId();
        final String desc = mEvent.getDesc();
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(desc)) {
            return;
        }
        onEvent(context, id, desc);
    }


    /**
     * 用于埋点信息上传
     *
     * @param context
     * @param mEvent
     * @param map
     */
    public void onEvent(Context context, MEvent mEvent, Map<String, String> map) {

        final String id = mEvent.getId();
        final String desc = mEvent.getDesc();

        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(desc)) {
            return;
        }
        // The id maps to the description first and the caller's entries are copied over it, so a
        // caller key equal to the id wins: id "e1", desc "tap", map {"e1":"x","type":"click"}
        // sends {"e1":"x","type":"click"}.
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put(id, desc);
        if (map != null) {
            eventMap.putAll(map);
        }
        onEvent(context, id, eventMap);
    }

    /**
     * @param context
     * @param mEvent
     * @param map
     * @param num
     */
    public void onEvent(Context context, MEvent mEvent, Map<String, String> map, int num) {

        final String id = mEvent.getId();
        final String desc = mEvent.getDesc();
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(desc)) {
            return;
        }

        // Same merge as the three-argument overload; a null map leaves only the single
        // id-to-description entry.
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put(id, desc);
        if (map != null)
            eventMap.putAll(map);
        onEvent(context, id, eventMap);
    }


    public void onPageStart(String pageName) {
    }

    public void onPageEnd(String pageName) {

    }

    public static class ParamsKeys {
        //用于点击埋点类型标记
        public static final String TYPE = "type";
        //用于埋点时间戳
        public static final String TIME_STAMPE = "timestampe";
    }
}
