/*
 * Shared string keys: device-type codes matched against a device's type in
 * PlayRecorder.getDeviceType, plus a voice-permission event type.
 */
package com.hikvision.logisticscloud.util;

public class Constant {
    public static final String STANDARD_DEVICE = "GB28181";
    public static final String EZVIZ_DEVICE = "ezviz";
    public static final String EHOME_DEVICE = "ehome";
    public static final String NPC_DEVICE = "808_lRkRhoAS";
    public static final String EZVIZ_NATIONAL = "ys.gb28181";
    public static final String EVENT_TYPE_VOICE = "event_permission_voice";
}
