// Stand-in for the video cloud SDK's camera bean: one channel of a device, with its current video
// level and the qualities it offers.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class EZCameraInfo {
    private final String deviceSerial;
    private final int cameraNo;
    private final String cameraName;
    private final String cameraCover;
    private final int isShared;
    private final int permission;
    private EZConstants.EZVideoLevel videoLevel;
    private final ArrayList<EZVideoQualityInfo> videoQualityInfos = new ArrayList<>();

    /** Built by the SDK stand-in from a camera entry of its device data. */
    public EZCameraInfo(String deviceSerial, JSONObject camera) {
        this.deviceSerial = deviceSerial;
        cameraNo = camera.optInt("cameraNo");
        cameraName = camera.optString("cameraName");
        cameraCover = camera.optString("cameraCover");
        isShared = camera.optInt("isShared");
        permission = camera.optInt("permission");
        for (EZConstants.EZVideoLevel level : EZConstants.EZVideoLevel.values()) {
            if (level.getVideoLevel() == camera.optInt("videoLevel", -1)) {
                videoLevel = level;
            }
        }
        JSONArray qualities = camera.optJSONArray("qualities");
        for (int i = 0; qualities != null && i < qualities.length(); i++) {
            videoQualityInfos.add(new EZVideoQualityInfo(qualities.optJSONObject(i)));
        }
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public String getCameraName() {
        return cameraName;
    }

    public String getCameraCover() {
        return cameraCover;
    }

    public int getIsShared() {
        return isShared;
    }

    public int getPermission() {
        return permission;
    }

    public EZConstants.EZVideoLevel getVideoLevel() {
        return videoLevel;
    }

    public ArrayList<EZVideoQualityInfo> getVideoQualityInfos() {
        return videoQualityInfos;
    }
}
