/*
 * Collects playback performance figures as a string map. The constructor seeds fixed defaults, and
 * setDeviceParam and setDeviceVideoLevel add device fields. Two timers measure the whole time to
 * first frame and the part of it spent fetching video information. Callers must pair startRecord
 * with stopRecord and startRecordVideosTime with stopRecordVideosTime before calling
 * getRecordParams, which derives the stream time from both.
 */
package com.hikvision.logisticscloud.util;

import android.text.TextUtils;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.bean.MonitorResult;
import com.videogo.openapi.EZOpenSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放效能统计
 */
public class PlayRecorder {
    public static final String TYPE_STAND_LEVEL = "1";
    public static final String TYPE_HIGH_LEVEL = "2";
    public static final String TYPE_PLAY_LIVE = "10";//实时预览
    public static final String TYPE_PLAY_BACK = "20";//云端回放
    /**
     * Returned directly by getRecordParams, so later puts show up in maps already handed out.
     */
    private final Map<String, String> recordParams = new HashMap<>();//播放效能参数
    private long totalTime;//自点击播放按钮起，到视频播放成功的耗时
    private long gainVideosTime;//获取视频信息的耗时，尽量使 totalTime = gainVideosTime+play_time
    private boolean isStart;
    private boolean needRecord = false;

    public PlayRecorder() {
        recordParams.put("ys_version", EZOpenSDK.getVersion()); //SDK版本号
        recordParams.put("term_type", "0"); //操作系统
        recordParams.put("lead_time", "0");//流媒体平台响应时间（ms）
        recordParams.put("ocx_version", "");//插件版本号
        recordParams.put("decode_time", "0");//解码时间
        recordParams.put("video_level", "1");//视频质量级别

    }

    public Map<String, String> getRecordParams() {
        recordParams.put("info_time", String.valueOf(gainVideosTime));
        // Stream time is the remainder of the total: a total of 1200 ms with 300 ms spent fetching
        // info gives info_time 300 and stream_time 900. Before both stop calls, the fields still
        // hold start timestamps, so the figures are meaningless.
        recordParams.put("stream_time", String.valueOf(totalTime - gainVideosTime));
        LogUtils.d("-----------params", recordParams.toString());
        return recordParams;
    }

    public void setDeviceVideoLevel(String videoLevel) {
        recordParams.put("video_level", videoLevel);
    }

    public void setDeviceParam(MonitorResult deviceInfo, String playType) {
        if (deviceInfo == null) return;
        String ipcSerial = deviceInfo.getIpcSerial();
        // An empty serial or the literal text null falls back to the device code.
        if (TextUtils.isEmpty(ipcSerial) || "null".equals(ipcSerial)) {
            ipcSerial = deviceInfo.getDeviceCode();
        }
        recordParams.put("fun_type", playType); //播放类型
        recordParams.put("device_type", getDeviceType(deviceInfo.getType())); //设备类型
        recordParams.put("device_model", "0"); //设备型号
        recordParams.put("device_serial", ipcSerial);
        recordParams.put("device_camera_no", deviceInfo.getChannelNo());
    }

    /**
     * 0为萤石设备；1为EHOME设备或NPC设备；2为国标设备；-1为其他
     */
    private String getDeviceType(String type) {
        // Switching on a String needs a non-null type, so a null type throws NullPointerException.
        // Unknown types map to -1.
        switch (type) {
            case Constant.STANDARD_DEVICE:
                return "2";
            case Constant.EZVIZ_DEVICE:
                return "0";
            case Constant.EHOME_DEVICE:
                return "1";
            case Constant.NPC_DEVICE:
                return "1";
            case Constant.EZVIZ_NATIONAL:
                return "2";
            default:
                return "-1";
        }
    }


    public void startRecord() {
        isStart = true;
        totalTime = System.currentTimeMillis();
    }

    public void stopRecord() {
        if (isStart) {
            isStart = false;
            // The start timestamp is replaced by the elapsed milliseconds. Stopping without a
            // start only logs and leaves totalTime unchanged.
            totalTime = System.currentTimeMillis() - totalTime;
        } else {
            LogUtils.d("----------", "u have to startRecord before stopRecord");
        }
    }

    public long getRecordMillisecond() {
        return totalTime;
    }

    public boolean isNeedRecord() {
        // Recording is wanted only when it is enabled and the configured server URL does not
        // contain the excluded host.
        return needRecord && !GlobalApplication.getInstance().getServerUrl().contains("svr.cargo-service.example");
    }

    public void setNeedRecord(boolean needRecord) {
        this.needRecord = needRecord;
    }

    public void startRecordVideosTime() {
        gainVideosTime = System.currentTimeMillis();
    }

    public void stopRecordVideosTime() {
        // Unlike stopRecord, there is no start check here: a second call subtracts the previous
        // elapsed value from the current time again.
        gainVideosTime = System.currentTimeMillis() - gainVideosTime;
    }

    public long getRecordVideosTime() {
        return gainVideosTime;
    }
}
