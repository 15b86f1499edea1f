// Stand-in for the video cloud SDK's device record file: one recording kept on the device.
package com.videogo.openapi.bean;

import java.util.Calendar;

/**
 * A plain holder whose fields stay 0 or null until their setters run.
 */
public class EZDeviceRecordFile {
    private int type;
    private int cameraType;
    private Calendar startTime;
    private Calendar stopTime;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public void setStopTime(Calendar stopTime) {
        this.stopTime = stopTime;
    }
}
