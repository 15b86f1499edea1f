package com.hikvision.ym.analytics.producer;

import android.content.Context;

import com.hikvision.ym.analytics.callback.EventCallback;
import com.hikvision.ym.analytics.cst.EventType;

import java.util.Map;

/**
 * In HEventAnalytics and HAnonEventAnalytics, onEvent returns false when a gate drops the event or
 * submission fails. onInstantEvent reports only through eventCallback, which those classes call
 * without a null check.
 */
public interface IEventAnalytics {


    /**
     * 记录一次
     * @param ecd 事件code码，**自定义**，eg: click_exposure
     * @param ety 事件类型，eg: ONLINE
     */
    boolean onEvent(Context context, String ecd, EventType ety);

    /**
     * 记录一次
     * @param ecd 事件code码，**自定义**，eg: click_exposure
     * @param ety 事件类型，eg: ONLINE
     * @param biz 业务数据
     */
    boolean onEvent(Context context, String ecd, EventType ety, Map<String, String> biz);

    /**
     * 记录一次
     * @param ecd 事件code码，**自定义**，eg: click_exposure
     * @param ety 事件类型，eg: CLICK
     * @param biz 业务数据
     */
    boolean onEvent(Context context, String ecd, String ety, Map<String, String> biz);


    /**
     * 记录一次&立即上报
     * @param ecd 事件code码，**自定义**，eg: click_exposure
     * @param ety 事件类型，eg: CLICK
     * @param eventCallback 回调
     */
    void onInstantEvent(Context context, String ecd, EventType ety, Map<String, String> biz, EventCallback eventCallback);


    /**
     * 记录一次&立即上报
     * @param ecd 事件code码，**自定义**，eg: click_exposure
     * @param ety 事件类型，eg: CLICK
     * @param biz 业务数据
     * @param eventCallback 回调
     */
    void onInstantEvent(Context context, String ecd, String ety, Map<String, String> biz, EventCallback eventCallback);

}
