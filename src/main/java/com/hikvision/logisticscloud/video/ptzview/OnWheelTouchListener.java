/*
 * Touch callbacks from the direction wheel; HorizontalPTZView queues a stop when the finger lifts.
 */
package com.hikvision.logisticscloud.video.ptzview;

import android.view.MotionEvent;

public interface OnWheelTouchListener {
    /**
     * 手抬起后调用。
     */
    void onRelease();

    /**
     * 手指在有效触摸区时回调。
     */
    void onEnableDistance(MotionEvent event);



}
