/*
 * Receives numeric message codes from the playback control, such as capture failures.
 */
package com.hikvision.logisticscloud.video.playback.control;

public interface PlayBackCallBack {
     void onMessageCallback(int msgId);
}
