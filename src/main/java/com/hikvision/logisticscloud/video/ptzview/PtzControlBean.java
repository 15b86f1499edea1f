/*
 * Holds the parameters of one pan-tilt move as strings, filled in through setters. The two nested
 * classes hold the string constants for the speed and direction fields.
 */
package com.hikvision.logisticscloud.video.ptzview;

/**
 * Gson body of ptzStart and ptzStop; the field names are the JSON keys.
 */
public class PtzControlBean {
    private String channelNo;
    private String deviceSerial;
    /**
     * Kept as a String, so a Speed constant such as FAST goes in as its own name.
     */
    private String speed;
    /**
     * The only field with a getter, so the direction can be read back after the body is built.
     */
    private String direction;
    private String session;
    private String clientToken;

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    /**
     * Values for setSpeed, from slowest to fastest.
     */
    public static class Speed {
        public static final String SLOW = "SLOW";
        public static final String MIDDLE = "MIDDLE";
        public static final String FAST = "FAST";
    }

    /**
     * NEAR and FAR move the focus near and far.
     */
    public static class Direction {
        /**
         * A diagonal joins two directions in one word, such as LEFTUP.
         */
        public static final String UP = "UP";
        public static final String DOWN = "DOWN";
        public static final String LEFT = "LEFT";
        public static final String RIGHT = "RIGHT";
        public static final String LEFTUP = "LEFTUP";
        public static final String RIGHTUP = "RIGHTUP";
        public static final String LEFTDOWN = "LEFTDOWN";
        public static final String RIGHTDOWN = "RIGHTDOWN";
        public static final String NEAR = "NEAR";
        public static final String FAR = "FAR";
    }
}
