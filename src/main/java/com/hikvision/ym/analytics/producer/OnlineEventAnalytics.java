/*
 * Shortcut entry points that record ONLINE events by fixing the event type and passing through to
 * the parent's queued and instant paths.
 */
package com.hikvision.ym.analytics.producer;

import android.content.Context;

import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.cst.EventType;

import java.util.Map;

/**
 * desc: online event analytics
 */

public class OnlineEventAnalytics extends HEventAnalytics {

    /**
     * Own singleton, distinct from the parent's and from ClickEventAnalytics, with its own lazily
     * made Gson.
     */
    private static OnlineEventAnalytics mInstance;

    public static OnlineEventAnalytics getInstance() {
        if (mInstance == null) {
            synchronized (OnlineEventAnalytics.class) {
                if (mInstance == null) {
                    mInstance = new OnlineEventAnalytics();
                }
            }
        }
        return mInstance;
    }

    /**
     * 记录事件，交由线程池异步执行
     */
    public boolean onEvent(Context context, String eventCode) {
        // Goes through the parent's EventType overload, so ONLINE becomes its string form; false
        // means a gate blocked the event or submission failed.
        return super.onEvent(context, eventCode, EventType.ONLINE, null);
    }

    public boolean onEvent(Context context, String eventCode, Map<String, String> biz) {
        return super.onEvent(context, eventCode, EventType.ONLINE, biz);
    }

    /**
     * 记录一次&立即上报
     */
    public void onInstantEvent(Context context, String eventCode, EventCallback eventCallback) {
        // Every result, gate failures included, arrives through eventCallback, which must be
        // non-null.
        super.onInstantEvent(context, eventCode, EventType.ONLINE, null, eventCallback);
    }

    public void onInstantEvent(Context context, String eventCode, Map<String, String> biz, EventCallback eventCallback) {
        super.onInstantEvent(context, eventCode, EventType.ONLINE, biz, eventCallback);
    }
}
