package com.hikvision.logisticscloud.video.ptzview;

/**
 * The point under pan-tilt control: its channel and the serial the backend knows it by.
 */
public class ObjResource {
    private String channelNo;
    private String deviceSerial;

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
}
