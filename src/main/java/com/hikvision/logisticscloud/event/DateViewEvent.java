/*
 * Mutable event bean carrying a Day plus two independent flags, cloud click and local click, that
 * both start false and can both be set at once.
 */
package com.hikvision.logisticscloud.event;

import com.hikvision.logisticscloud.widgets.Day;

public class DateViewEvent {
    boolean isCloudClick = false;
    boolean isLocalClick = false;
    Day day;

    public boolean isCloudClick() {
        return isCloudClick;
    }

    public void setCloudClick(boolean cloudClick) {
        isCloudClick = cloudClick;
    }

    public boolean isLocalClick() {
        return isLocalClick;
    }

    public void setLocalClick(boolean localClick) {
        isLocalClick = localClick;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }
}
