/*
 * Debounces taps: NotFastClick returns true only when at least 500 ms have passed since the
 * previous call from any caller, and every call, rejected or not, restarts the window.
 */
package com.hikvision.logisticscloud.util;

public class ClickUtils {
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;
    public static boolean NotFastClick() {
        long currentTime = System.currentTimeMillis();
        boolean isAllowClick = false;
        if(currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME){
            isAllowClick = true;
        }
        lastClickTime = currentTime;
        return isAllowClick;
    }
}
