// Stand-in for the video cloud SDK's device bean: what the cloud knows of one device and its
// cameras, as set up in the SDK stand-in's device data.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one JSON device entry in the constructor and never changes it afterwards. Missing keys
 * give 0 or an empty string. Each capability check looks its name up in the support array. Cameras
 * are built from the cameras array with the device's serial. The talk value maps to the first
 * matching EZTalkbackCapability, or to TalkbackNone.
 */
public class EZDeviceInfo {
    private final JSONArray support;
    private final int isEncrypt;
    private final int talk;
    private final String deviceVersion;
    private final int defence;
    private final String deviceType;
    private final int detectorNum;
    private final String category;
    private final List<EZCameraInfo> cameraInfoList = new ArrayList<>();

    /** Built by the SDK stand-in from a device entry of its device data. */
    public EZDeviceInfo(JSONObject device) {
        support = device.optJSONArray("support") != null ? device.optJSONArray("support") : new JSONArray();
        isEncrypt = device.optInt("isEncrypt");
        talk = device.optInt("talk");
        deviceVersion = device.optString("deviceVersion");
        defence = device.optInt("defence");
        deviceType = device.optString("deviceType");
        detectorNum = device.optInt("detectorNum");
        category = device.optString("category");
        JSONArray cameras = device.optJSONArray("cameras");
        for (int i = 0; cameras != null && i < cameras.length(); i++) {
            cameraInfoList.add(new EZCameraInfo(device.optString("deviceSerial"), cameras.optJSONObject(i)));
        }
    }

    private boolean supports(String feature) {
        for (int i = 0; i < support.length(); i++) {
            if (feature.equals(support.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean isSupportAudioOnOff() {
        return supports("audioOnOff");
    }

    public boolean isSupportDefence() {
        return supports("defence");
    }

    public boolean isSupportDefencePlan() {
        return supports("defencePlan");
    }

    public boolean isSupportMirrorCenter() {
        return supports("mirrorCenter");
    }

    public boolean isSupportPTZ() {
        return supports("ptz");
    }

    public boolean isSupportSoundWave() {
        return supports("soundWave");
    }

    public boolean isSupportUpgrade() {
        return supports("upgrade");
    }

    public boolean isSupportZoom() {
        return supports("zoom");
    }

    public EZConstants.EZTalkbackCapability isSupportTalk() {
        for (EZConstants.EZTalkbackCapability capability : EZConstants.EZTalkbackCapability.values()) {
            if (capability.getCapability() == talk) {
                return capability;
            }
        }
        return EZConstants.EZTalkbackCapability.TalkbackNone;
    }

    public int getIsEncrypt() {
        return isEncrypt;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public int getDefence() {
        return defence;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getDetectorNum() {
        return detectorNum;
    }

    public int getCameraNum() {
        return cameraInfoList.size();
    }

    public String getCategory() {
        return category;
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return cameraInfoList;
    }
}
