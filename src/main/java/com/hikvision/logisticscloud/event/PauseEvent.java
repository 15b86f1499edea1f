/*
 * Event holding one int type, set in the constructor and publicly writable.
 */
package com.hikvision.logisticscloud.event;

public class PauseEvent {
    public int type;

    public PauseEvent(int mType) {
        this.type = mType;
    }
}
