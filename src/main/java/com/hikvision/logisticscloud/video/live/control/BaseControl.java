/*
 * Defines the state and operations shared by the live video players. Subclasses implement preview,
 * local recording, capture, sound and surface switching. This base keeps the lifecycle state,
 * stream type, sound flag, callback and record path, and subclasses report results to the
 * registered LiveCallBack as integer codes. changeSound chooses openSound or closeSound from
 * isSoundOpen, so subclasses must keep that flag in step with the player.
 */
package com.hikvision.logisticscloud.video.live.control;

import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.bean.VideoInfo;

/**
 * 视频抽象类
 */
public abstract class BaseControl {
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Values for mLiveState. Both subclasses reset it to LIVE_INIT in stopPreview, and capture
     * proceeds only at LIVE_PLAY.
     */
    public final int LIVE_INIT = 0;
    public final int LIVE_STREAM = 1;
    public final int LIVE_PLAY = 2;
    public final int LIVE_RELEASE = 3;

    /**
     * 状态
     */
    protected int mLiveState = LIVE_INIT;

    /**
     * 码流类型
     */
    protected int mStreamType = GlobalApplication.getInstance().getVideoLevel();


    /**
     * 是否开启音频
     */
    protected boolean isSoundOpen = false;

    /**
     * 最小Sd卡容量
     */
    protected int mSDCardSize = 256 * 1024 * 1024;

    /**
     * Live CallBack 监听
     */
    protected LiveCallBack mLiveCallBack;

    /**
     * SurfaceView
     */
    protected SurfaceView mSurfaceView;

    /**
     * 流量
     */
    protected long mStreamRate = 0;

    /**
     * 录屏路径
     */
    protected String recordFilePath;

    /**
     * 设置码流类型
     */
    public void setStreamType(int type) {
        // The initial value is read from GlobalApplication when the instance is built.
        // EZLiveControl maps 0 to SDK video level 1 and any other value to 2.
        this.mStreamType = type;
    }

    public long getStreamRate() {
        return mStreamRate;
    }

    public String getRecordFilePath() {
        return recordFilePath;
    }

    public abstract void startLive(SurfaceView surfaceView, VideoInfo videoInfo, Handler mHandler);

    public abstract void stopPreview();

    public abstract boolean startRecord(String filePath, String fileName);

    public abstract boolean stopRecord();

    public abstract boolean capture(String filePath, String fileName);

    public abstract void openSound();

    public abstract void closeSound();

    public abstract void resetSurface(SurfaceHolder holder);

    public void setLiveCallBack(LiveCallBack liveCallBack) {
        this.mLiveCallBack = liveCallBack;
    }

    private String PlayType;

    public void setPlayType(String playType) {
        PlayType = playType;
    }

    public String getPlayType() {
        return PlayType;
    }

    public int getLiveState() {
        return mLiveState;
    }

    /**
     * This is the only setter for mLiveState. Neither subclass assigns LIVE_PLAY itself, so
     * callers set it here for capture to succeed.
     */
    public void setmLiveState(int mLiveState) {
        this.mLiveState = mLiveState;
    }

    /**
     * 切换声音
     */
    public void changeSound() {
        // Dispatches on the flag without changing it; the flag changes only when the subclass's
        // SDK call succeeds.
        if (!isSoundOpen) {
            openSound();
        } else {
            closeSound();
        }
    }

    public boolean isSoundOpen() {
        return isSoundOpen;
    }

}
