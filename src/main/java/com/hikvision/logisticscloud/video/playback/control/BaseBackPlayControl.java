/*
 * Holds the state that the playback controls share: the current playback state, the sound and
 * record flags, the chosen stream type and the last stream rate. Each subclass supplies its own
 * surface switching and sound control.
 */
package com.hikvision.logisticscloud.video.playback.control;

import android.view.SurfaceHolder;

import com.hikvision.logisticscloud.GlobalApplication;

public abstract class BaseBackPlayControl
{

    /**
     * Playback states kept in mPlaybackState. The controls set PLAY_INIT and PLAYING, and the NPC
     * control also PLAY_STREAM.
     */
    public final static int PLAY_INIT = 0;
    public final static int PLAY_STREAM = 1;
    public final static int PLAYING = 2;
    public final static int PLAY_PAUSE = 3;
    public final static int PLAY_RELEASE = 4;
    public boolean isSoundOpen = false;
    public boolean isRecord = false;
    /**
     * Read from the application once for each instance when it is built; setmStreamType changes
     * only this instance.
     */
    public int mStreamType = GlobalApplication.getInstance().getVideoLevel();
    protected long mStreamRate = 0;
    //回放状态
    public int mPlaybackState = PLAY_INIT;

    public abstract void resetSurface(SurfaceHolder holder);

    public long getmStreamRate()
    {
        return mStreamRate;
    }

    public int getmStreamType()
    {
        return mStreamType;
    }

    public void setmStreamType(int mStreamType)
    {
        this.mStreamType = mStreamType;
    }

    /**
     * 打开声音
     */
    public abstract void openSound();

    /**
     * 关闭声音
     */
    public abstract void closeSound();
}
