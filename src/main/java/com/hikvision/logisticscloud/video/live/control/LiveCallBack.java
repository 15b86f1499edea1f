/*
 * Callback through which the live controls report integer status codes.
 */
package com.hikvision.logisticscloud.video.live.control;

public interface LiveCallBack {
    /**
     * 消息回调
     */
    void onMessageCallback(int message);
}
