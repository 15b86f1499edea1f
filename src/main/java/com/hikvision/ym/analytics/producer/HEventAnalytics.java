/*
 * Records named events and is the parent of ClickEventAnalytics and OnlineEventAnalytics. Calls
 * pass gates read from EventAnalyticsManager (initialization, the tracker switch and, for queued
 * events, the event-code whitelist), then fill an EventInfo with code, type string, status 0, call
 * time and optional JSON business data. onEvent submits an EventTask to EventPoolExecutor and
 * returns whether it was queued; onInstantEvent runs an InstantEventTask with the caller's
 * callback and reports failures only through that callback.
 */
package com.hikvision.ym.analytics.producer;

import android.content.Context;

import com.google.gson.Gson;
import com.hikvision.ym.analytics.EventAnalyticsManager;
import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.cst.EventErrorCode;
import com.hikvision.ym.analytics.cst.EventType;
import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.exception.EventException;
import com.hikvision.ym.analytics.task.EventTask;
import com.hikvision.ym.analytics.task.InstantEventTask;
import com.hikvision.ym.analytics.thread.EventPoolExecutor;
import com.hikvision.ym.toolkit.app.logger.YMLogger;

import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * desc: event analytics
 */

public class HEventAnalytics implements IEventAnalytics {
    /**
     * Holds only the base-class singleton; each subclass keeps its own static instance.
     */
    private static HEventAnalytics mInstance;
    protected Gson mGson;

    public static HEventAnalytics getInstance() {
        if (mInstance == null) {
            synchronized (HEventAnalytics.class) {
                if (mInstance == null) {
                    mInstance = new HEventAnalytics();
                }
            }
        }
        return mInstance;
    }

    /**
     * Protected so subclasses share this lazy creation; each instance, including each subclass
     * singleton, gets its own Gson.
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
        // A null ety throws here, before any gate or callback runs.
        return onEvent(context, ecd, ety.getType(), biz);
    }

    /**
     * Gates run in order and the first that fails returns false after logging; e.g. an
     * uninitialized manager stops the call before the tracker switch or whitelist are read.
     */
    @Override
    public boolean onEvent(Context context, String ecd, String ety, Map<String, String> biz) {
        // 是否SDK初始化
        if (!EventAnalyticsManager.getInstance().isHasInitSuccess()) {
            YMLogger.e("EventAnalytics is uninitialized successfully, please init");
            return false;
        }

        if (!EventAnalyticsManager.getInstance().isEventTrackerEnable()) {
            YMLogger.d("EventAnalyticsManager's eventTrackerEnable is false, so can not collect");
            return false;
        }

        if (EventAnalyticsManager.getInstance().isWhiteListEnable()
                && !EventAnalyticsManager.getInstance().isWhiteListContain(ecd)) {
            YMLogger.d("EventAnalyticsManager's whiteListEnable is true, but whiteList not contain eventcode: " + ecd);
            return false;
        }


        try {
            EventInfo info = new EventInfo();
            info.setEventCode(ecd);
            info.setEventType(ety);
            info.setStatus(0);
            // Call-time epoch milliseconds, so a queued event keeps when it happened rather than
            // when the pool runs it.
            info.setEventTime(System.currentTimeMillis());
            // Only a non-empty map is encoded; otherwise eventBiz stays unset.
            if (biz != null && biz.size() > 0) {
                info.setEventBiz(getGson().toJson(biz));
            }

            EventTask eventTask = new EventTask(info);
            // Returning right after execute means true only confirms submission; a failure inside
            // EventTask stays inside the discarded FutureTask.
            EventPoolExecutor.getInstance().execute(new FutureTask<>(eventTask, null));
            YMLogger.dTag("EventAnalytics", "content: " + info.toString());
            return true;
        } catch (Exception e) {
            YMLogger.e("EventAnalytics", "event error: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onInstantEvent(Context context, String ecd, EventType ety, Map<String, String> biz, EventCallback eventCallback) {
        onInstantEvent(context, ecd, ety.getType(), biz, eventCallback);
    }

    @Override
    public void onInstantEvent(Context context, String ecd, String ety, Map<String, String> biz, EventCallback eventCallback) {
        // Unlike onEvent there is no whitelist check, and each gate failure reaches eventCallback
        // as an EventException with a distinct code; a null callback would throw instead.
        if (!EventAnalyticsManager.getInstance().isHasInitSuccess()) {
            YMLogger.e("EventAnalytics is uninitialized successfully, please init");
            eventCallback.onFailure(new EventException(EventErrorCode.UNINITIALIZED_SUCCESSFULLY));
            return;
        }

        if (!EventAnalyticsManager.getInstance().isEventTrackerEnable()) {
            YMLogger.d("EventAnalyticsManager's eventTrackerEnable is false, so can not collect");
            eventCallback.onFailure(new EventException(EventErrorCode.EVENT_TRACKER_NOT_ENABLE));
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
            YMLogger.dTag("EventAnalytics", "content: " + info.toString());
            InstantEventTask instantEventTask = new InstantEventTask(info);
            instantEventTask.exec(eventCallback);
        } catch (Exception e) {
            YMLogger.e("EventAnalytics", "event error: " + e.getMessage());
            // Code -1 marks exceptions that are not already EventException, keeping their message.
            if (e instanceof EventException) {
                eventCallback.onFailure((EventException) e);
            } else {
                // other errors
                eventCallback.onFailure(new EventException(-1, e.getMessage()));
            }
        }
    }
}
