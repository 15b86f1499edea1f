/*
 * Shortcut entry points that record CLICK events by fixing the event type and delegating to the
 * parent's queued and instant paths.
 */
package com.hikvision.ym.analytics.producer;

import android.content.Context;

import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.cst.EventType;

import java.util.Map;

/**
 * desc: click event analytics
 */

public class ClickEventAnalytics extends HEventAnalytics {

    /**
     * Separate from the parent's singleton, so this instance keeps its own lazily made Gson.
     */
    private static ClickEventAnalytics mInstance;

    public static ClickEventAnalytics getInstance() {
        if (mInstance == null) {
            synchronized (ClickEventAnalytics.class) {
                if (mInstance == null) {
                    mInstance = new ClickEventAnalytics();
                }
            }
        }
        return mInstance;
    }

    /**
     * 记录事件，交由线程池异步执行
     */
    public boolean onEvent(Context context, String eventCode) {
        // Resolves to the parent's EventType overload, which turns CLICK into its string form;
        // false means a gate blocked the event or submission failed.
        return super.onEvent(context, eventCode, EventType.CLICK, null);
    }

    public boolean onEvent(Context context, String eventCode, Map<String, String> biz) {
        return super.onEvent(context, eventCode, EventType.CLICK, biz);
    }

    /**
     * 记录一次&立即上报
     */
    public void onInstantEvent(Context context, String eventCode, EventCallback eventCallback) {
        // Results, gate failures included, arrive only through eventCallback, which must not be
        // null.
        super.onInstantEvent(context, eventCode, EventType.CLICK, null, eventCallback);
    }

    public void onInstantEvent(Context context, String eventCode, Map<String, String> biz, EventCallback eventCallback) {
        super.onInstantEvent(context, eventCode, EventType.CLICK, biz, eventCallback);
    }
}
