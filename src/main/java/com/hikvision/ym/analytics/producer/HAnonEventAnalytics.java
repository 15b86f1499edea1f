/*
 * Records anonymous events behind gates read from AnonEventAnalyticsManager: initialization, the
 * tracker switch and, for queued events only, the event-code whitelist. onEvent fills an EventInfo
 * with the call time and JSON business data, submits an AnonEventTask to EventPoolExecutor and
 * answers with a boolean; onInstantEvent builds the same record but runs an AnonInstantEventTask
 * with the caller's callback, sending gate and caught failures to it. The EventType overloads
 * funnel into the string-typed ones.
 */
package com.hikvision.ym.analytics.producer;

import android.content.Context;

import com.google.gson.Gson;
import com.hikvision.ym.analytics.AnonEventAnalyticsManager;
import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.cst.EventErrorCode;
import com.hikvision.ym.analytics.cst.EventType;
import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.analytics.task.AnonEventTask;
import com.hikvision.ym.analytics.task.AnonInstantEventTask;
import com.hikvision.ym.analytics.thread.EventPoolExecutor;
import com.hikvision.ym.toolkit.app.logger.YMLogger;

import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * desc: 匿名事件
 */
public class HAnonEventAnalytics implements IEventAnalytics {
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static HAnonEventAnalytics mInstance;
    protected Gson mGson;

    public static HAnonEventAnalytics getInstance() {
        if (mInstance == null) {
            synchronized (HAnonEventAnalytics.class) {
                if (mInstance == null) {
                    mInstance = new HAnonEventAnalytics();
                }
            }
        }
        return mInstance;
    }

    /**
     * Made on first use and reused by this instance for each biz encoding.
     */
    protected Gson getGson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

    @Override
    public boolean onEvent(Context context, String ecd, EventType ety) {
        return onEvent(context, ecd, ety, null);
    }

    @Override
    public boolean onEvent(Context context, String ecd, EventType ety, Map<String, String> biz) {
        // ety must not be null, since its getType supplies the string stored on the record.
        return onEvent(context, ecd, ety.getType(), biz);
    }

    @Override
    public boolean onEvent(Context context, String ecd, String ety, Map<String, String> biz) {
        // 是否SDK初始化
        if (!AnonEventAnalyticsManager.getInstance().isHasInitSuccess()) {
            YMLogger.e("AnonEventAnalytics is uninitialized successfully, please init");
            return false;
        }

        if (!AnonEventAnalyticsManager.getInstance().isEventTrackerEnable()) {
            YMLogger.d("AnonEventAnalyticsManager's eventTrackerEnable is false, so can not collect");
            return false;
        }

        // The whitelist filters only when enabled; e.g. with it enabled and ecd absent, nothing is
        // queued and false is returned.
        if (AnonEventAnalyticsManager.getInstance().isWhiteListEnable()
                && !AnonEventAnalyticsManager.getInstance().isWhiteListContain(ecd)) {
            YMLogger.d("AnonEventAnalyticsManager's whiteListEnable is true, but whiteList not contain eventcode: " + ecd);
            return false;
        }


        try {
            EventInfo info = new EventInfo();
            info.setEventCode(ecd);
            info.setEventType(ety);
            info.setStatus(0);
            // Stamped on the calling thread, so time spent waiting in the pool does not shift it.
            info.setEventTime(System.currentTimeMillis());
            // A null or empty map leaves eventBiz unset; {"page":"home"} is stored as that JSON
            // text.
            if (biz != null && biz.size() > 0) {
                info.setEventBiz(getGson().toJson(biz));
            }

            AnonEventTask eventTask = new AnonEventTask(info);
            // FutureTask wraps the Runnable with a null result; nothing reads the future, so
            // errors thrown by the task stay inside it, and true means queued, not delivered.
            EventPoolExecutor.getInstance().execute(new FutureTask<>(eventTask, null));
            YMLogger.dTag("AnonEventAnalytics", "content: " + info.toString());
            return true;
        } catch (Exception e) {
            YMLogger.e("AnonEventAnalytics", "event error: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onInstantEvent(Context context, String ecd, EventType ety, Map<String, String> biz, EventCallback eventCallback) {
        onInstantEvent(context, ecd, ety.getType(), biz, eventCallback);
    }

    @Override
    public void onInstantEvent(Context context, String ecd, String ety, Map<String, String> biz, EventCallback eventCallback) {
        // Gate failures go to eventCallback with their own error codes instead of a return value,
        // so the callback must be non-null; the whitelist is not checked on this path.
        if (!AnonEventAnalyticsManager.getInstance().isHasInitSuccess()) {
            YMLogger.e("AnonEventAnalytics is uninitialized successfully, please init");
            eventCallback.onFailure(new EventException(EventErrorCode.ANON_UNINITIALIZED_SUCCESSFULLY));
            return;
        }

        if (!AnonEventAnalyticsManager.getInstance().isEventTrackerEnable()) {
            YMLogger.d("AnonEventAnalyticsManager's eventTrackerEnable is false, so can not collect");
            eventCallback.onFailure(new EventException(EventErrorCode.ANON_EVENT_TRACKER_NOT_ENABLE));
            return;
        }

        try {
            EventInfo info = new EventInfo();
            info.setEventCode(ecd);
            info.setEventType(ety);
            info.setStatus(0);
            info.setEventTime(System.currentTimeMillis());
            if (biz != null && biz.size() > 0) {
                info.setEventBiz(getGson().toJson(biz));
            }
            YMLogger.dTag("AnonEventAnalytics", "content: " + info.toString());
            AnonInstantEventTask instantEventTask = new AnonInstantEventTask(info);
            // An exception thrown out of exec lands in the catch below.
            instantEventTask.exec(eventCallback);
        } catch (Exception e) {
            YMLogger.e("AnonEventAnalytics", "event error: " + e.getMessage());
            // An EventException keeps its own code; any other exception is wrapped with code -1
            // and its message.
            if (e instanceof EventException) {
                eventCallback.onFailure((EventException) e);
            } else {
                // other errors
                eventCallback.onFailure(new EventException(-1, e.getMessage()));
            }
        }
    }
}
