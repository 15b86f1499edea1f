// Stand-in for the video cloud SDK's video quality bean: one stream quality a camera offers.
package com.videogo.openapi.bean;

import org.json.JSONObject;

public class EZVideoQualityInfo {
    private final int streamType;
    private final int videoLevel;
    private final String videoQualityName;

    /** Built by the SDK stand-in from a quality entry of its device data. */
    public EZVideoQualityInfo(JSONObject quality) {
        streamType = quality.optInt("streamType");
        videoLevel = quality.optInt("videoLevel");
        videoQualityName = quality.optString("name");
    }

    public int getStreamType() {
        return streamType;
    }

    public int getVideoLevel() {
        return videoLevel;
    }

    public String getVideoQualityName() {
        return videoQualityName;
    }
}
