/*
 * Plays back one camera's recordings through an EZ Open SDK player. startPlay builds the player
 * from a platform-qualified device serial and the camera channel, binds it to the surface and
 * handler, and starts either a cloud record file or a time range. While the player is playing, it
 * also serves recording, capture, sound, surface switching and speed changes; most of these calls
 * first check that a player exists. stopPlayBack saves the last stream flow, releases the player
 * and returns the state to PLAY_INIT, so startPlay must run again before those calls take effect.
 */
package com.hikvision.logisticscloud.video.playback.control;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.bean.Ezviz;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.logisticscloud.widgets.TimeLineView;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCloudRecordFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class EZNationalPlayBackConrol extends BaseBackPlayControl
{

    private static final String TAG = "EZPlayBackConrol";
    /**
     * Receives the numeric message codes that capture sends; it may be null, and every send checks
     * for that first.
     */
    PlayBackCallBack playBackCallBack;
    /**
     * Set by startPlay and set back to null by stopPlayBack; a null value is how the other methods
     * tell that nothing is playing.
     */
    EZPlayer ezPlayer;
    /**
     * Current speed as a multiple of normal speed. fast and slow double or halve it within
     * 1/16..16, and setSpeed sets it directly; a value outside those steps matches no SDK rate.
     */
    private float play_rate;
    /**
     * Target of a screenshot: createPictureFile creates it, writePictureToFile fills it, and a
     * failed write or removePictureFile sets it back to null.
     */
    private File mPictureFile = null;
    /**
     * 256 * 1024 * 1024 = 268,435,456; capture goes ahead only when the remaining SD card size is
     * larger than this.
     */
    protected int mSDCardSize = 256 * 1024 * 1024;
    /**
     * Equals 0.0625. Powers of two are exact in float, so the == comparisons in fast and slow
     * match after repeated doubling or halving.
     */
    private final float MIN_PLAY_RATIO = 1.0f / 16.0f;

    public EZNationalPlayBackConrol()
    {
        super();
    }

    public void setPlayBackCallBack(PlayBackCallBack playBackCallBack)
    {
        this.playBackCallBack = playBackCallBack;
    }

    /**
     * Returns true only when the SDK start succeeds. With a null timeSlice the player is still
     * built and bound, but nothing starts and the method returns false.
     */
    public boolean startPlay(VideoInfo videoInfo, SurfaceView surfaceView, TimeLineView.TimeSlice timeSlice, Calendar calendarStart, Calendar calendarEnd, Handler handler)
    {
        // The sound flag is cleared because openSound has not yet been called on the new player.
        isSoundOpen = false;
        // An exception while building the player, such as a non-numeric channel or a null player
        // from the SDK, is printed and the start fails.
        try
        {
            Ezviz ez = videoInfo.getEzviz();
            // For example, platform id "12" and serial "D01" give "12:D01"; the channel string is
            // parsed to an int, so a channel of "3" becomes 3.
            String deviceSerial = ez
                    .getPlatformId() + ":" + ez
                    .getDeviceserialnum();
            ezPlayer = EZOpenSDK.getInstance().createPlayer(deviceSerial, Integer.parseInt(videoInfo.getCamera().getChannel()));
            ezPlayer.setSurfaceHold(surfaceView.getHolder());
            ezPlayer.setHandler(handler);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        boolean isSuccess = false;
        if (null != timeSlice)
        {
            // The speed is set back to normal for each new playback so that fast and slow step
            // from 1x.
            play_rate = 1.0f;
            //用于回放的对象
            EZCloudRecordFile file = timeSlice.getCloudRecordFile();
            if (file != null)
            {
                // The copy replaces the file's start time with calendarStart, so playback begins
                // at the chosen moment instead of at the file's start.
                isSuccess = ezPlayer.startPlayback(createEZCloudRecordFile(timeSlice.getCloudRecordFile(), calendarStart));
                if (isSuccess)
                    mPlaybackState = PLAYING;
            } else
            {
                // Writes the slice's end time into the caller's calendarEnd object, so the caller
                // sees the change.
                calendarEnd.setTime(timeSlice.getEndTime().getTime());
                isSuccess = ezPlayer.startPlayback(calendarStart, calendarEnd);
                if (isSuccess)
                    mPlaybackState = PLAYING;
            }
        }
        return isSuccess;
    }

    public void stopPlayBack()
    {
        if (null != ezPlayer)
        {
            ezPlayer.stopPlayback();
            // The flow is kept for getmStreamRate, which the view reads after the stop.
            mStreamRate = ezPlayer.getStreamFlow();
            ezPlayer.release();
            // A released player takes no more calls; the controls' null checks now refuse them.
            ezPlayer = null;
        }
        // Set even when no player existed, so that capture's PLAYING check fails after any stop.
        mPlaybackState = PLAY_INIT;
    }

    @Override
    public long getmStreamRate()
    {
        // Reports the SDK's stream flow, or after a stop the flow the released player had.
        if (null != ezPlayer)
            return ezPlayer.getStreamFlow();
        return mStreamRate;
    }

    public boolean startRecord(String savePath)
    {
        if (null != ezPlayer)
        {
            // The flag takes the SDK result, so a failed start leaves isRecord false.
            isRecord = ezPlayer.startLocalRecordWithFile(savePath);
            return isRecord;
        }
        return false;
    }

    public boolean stopRecord()
    {
        if (null != ezPlayer)
        {
            // The flag is cleared before the stop result is known, so it reads false even when
            // stopLocalRecord returns false.
            isRecord = false;
            return ezPlayer.stopLocalRecord();
        }
        return false;
    }

    public boolean capture(String path, String name)
    {
        // The checks run in this order: usable card (10008), free space (10009), playing state
        // (10010). The first check that fails sends its code and returns false.
        if (!UtilSDCard.isSDCardUsable())
        {
            if (null != playBackCallBack)
                playBackCallBack.onMessageCallback(10008);
            return false;
        }
        if (UtilSDCard.getSDCardRemainSize() <= mSDCardSize)
        {
            if (null != playBackCallBack)
                playBackCallBack.onMessageCallback(10009);
            return false;
        }
        // ezPlayer is used below without a null check, so this state check is what allows the
        // capture to proceed.
        if (PLAYING != mPlaybackState)
        {
            if (null != playBackCallBack)
                playBackCallBack.onMessageCallback(10010);
            return false;
        }
        // The picture goes to path + "/" + name; the SDK's -1 means failure, and any other value
        // counts as success.
        if (-1 != ezPlayer.capturePicture(path + "/" + name))
            return true;
        else
            return false;

    }

    /**
     * Leaves mPlaybackState unchanged.
     */
    public void resumePlayback()
    {
        if (null != ezPlayer)
            ezPlayer.resumePlayback();
    }


    /**
     * Returns the player's on-screen time, or null when there is no player.
     */
    public Calendar getCurrentPlayBackTime()
    {
        if (null != ezPlayer)
            return ezPlayer.getOSDTime();
        return null;
    }

    /**
     * 复制record对象
     *
     * @param file         复制对象
     * @param calendarStart 开始时间
     * @return 复制出的对象
     */
    private EZCloudRecordFile createEZCloudRecordFile(EZCloudRecordFile file, Calendar calendarStart)
    {
        // Copies the fields set below, except the start time, which comes from calendarStart. The
        // stop time is kept from the source file.
        EZCloudRecordFile temp = new EZCloudRecordFile();
        temp.setCoverPic(file.getCoverPic());
        temp.setDownloadPath(file.getDownloadPath());
        temp.setFileId(file.getFileId());
        temp.setEncryption(file.getEncryption());
        temp.setiStorageVersion(file.getiStorageVersion());
        temp.setVideoType(file.getVideoType());
        temp.setStartTime(calendarStart);
        temp.setStopTime(file.getStopTime());
        return temp;
    }

    /**
     * 创建保存截图的文件
     *
     * @return 创建是否成功
     */
    private boolean createPictureFile(String path, String name)
    {
        // A null or empty path or name fails before any file work is done.
        if (path == null || name == null || path.equals("") || name.equals(""))
        {
            return false;
        }

        // createFileDir signals failure with an empty string, and the check covers that as well as
        // null.
        String dirName = createFileDir(path);
        if (dirName == null || dirName.equals(""))
        {
            return false;
        }
        try
        {
            // An existing file is reused as it is; the FileOutputStream in writePictureToFile
            // later overwrites its contents.
            mPictureFile = new File(dirName + File.separator + name);
            if (mPictureFile != null)
            {
                if (!mPictureFile.exists())
                {
                    mPictureFile.createNewFile();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            mPictureFile = null;
            return false;
        }
        return true;
    }

    /**
     * 创建文件保存路径
     *
     * @param dirPath 文件保存路径
     * @return 目录的绝对路径，失败时为空串
     */
    private String createFileDir(String dirPath)
    {
        // An empty or null path returns "", which callers treat as failure.
        if (dirPath == null || dirPath.equals(""))
        {
            return "";
        }
        File fileDir = null;
        try
        {
            fileDir = new File(dirPath);

            if (!fileDir.exists())
            {
                // The result of mkdirs is not checked, so the absolute path is returned whether or
                // not the directory now exists.
                fileDir.mkdirs();
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }

        return fileDir.getAbsolutePath();
    }

    /**
     * 将位图写入到文件
     *
     * @param bitmap 分享位图
     * @return 是否写入成功
     */
    private boolean writePictureToFile(Bitmap bitmap)
    {
        // Needs both a bitmap and a file from createPictureFile; without either one, nothing is
        // written.
        if (bitmap == null)
        {
            return false;
        }
        if (mPictureFile == null)
        {
            return false;
        }
        FileOutputStream fos = null;
        try
        {
            if (!mPictureFile.exists())
            {
                mPictureFile.createNewFile();
            }
            fos = new FileOutputStream(mPictureFile);
            // Written as JPEG at quality 100, the highest setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                fos.flush();
                fos.close();
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }
            // After a failed write, the partial file is deleted and the field is cleared so that
            // no later call reuses it.
            mPictureFile.delete();
            mPictureFile = null;
            return false;
        }
        return true;
    }

    /**
     * 移除图片文件
     */
    private void removePictureFile()
    {
        try
        {
            if (mPictureFile != null)
            {
                mPictureFile.delete();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // The field is cleared in finally, so it becomes null even when delete throws.
            mPictureFile = null;
        }
    }

    /**
     * 快进
     */
    public boolean fast()
    {
        // Doubles the rate and maps it to the matching SDK rate; for example, 2 becomes 4 and sets
        // RATE_4. At 16 it returns true without any change. A rate that matches no step, such as
        // the initial 0, returns false.
        if (null != ezPlayer)
        {
            if (play_rate < 16)
            {
                play_rate = play_rate * 2;
                if (play_rate == MIN_PLAY_RATIO)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16_1);
                } else if (play_rate == 0.125)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1);
                } else if (play_rate == 0.25)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1);
                } else if (play_rate == 0.5)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1);
                } else if (play_rate == 1)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1);
                } else if (play_rate == 2)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2);
                } else if (play_rate == 4)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4);
                } else if (play_rate == 8)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8);
                } else if (play_rate == 16)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16);
                }
            } else
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 慢速
     */
    public boolean slow()
    {
        // Halves the rate; for example, 1/8 becomes 1/16 and sets RATE_16_1. At 1/16 it returns
        // true without any change, and a rate that matches no step returns false.
        if (null != ezPlayer)
        {
            if (play_rate > MIN_PLAY_RATIO)
            {
                play_rate = play_rate / 2;

                if (play_rate == MIN_PLAY_RATIO)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16_1);
                } else if (play_rate == 0.125)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1);
                } else if (play_rate == 0.25)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1);
                } else if (play_rate == 0.5)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1);
                } else if (play_rate == 1)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1);
                } else if (play_rate == 2)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2);
                } else if (play_rate == 4)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4);
                } else if (play_rate == 8)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8);
                } else if (play_rate == 16)
                {
                    return ezPlayer.setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16);
                }
            } else
            {
                return true;
            }
            return false;
        }
        return false;
    }

    // 0~5 依次对应 1/8、1/4、1/2、1、2、4 倍速，其余值为 8 倍速
    public boolean setSpeed(int no)
    {
        if (null != ezPlayer)
        {
            // Each case also stores the rate in play_rate, so later fast and slow calls step from
            // the chosen speed; with no player, nothing changes and false is returned.
            switch (no)
            {
                case 0:
                    play_rate = 1.0f / 8;
                    return ezPlayer
                            .setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1);
                case 1:
                    play_rate = 1.0f / 4;
                    return ezPlayer
                            .setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1);
                case 2:
                    play_rate = 1.0f / 2;
                    return ezPlayer
                            .setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1);
                case 3:
                    play_rate = 1.0f;
                    return ezPlayer
                            .setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1);
                case 4:
                    play_rate = 2.0f;
                    return ezPlayer
                            .setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2);
                case 5:
                    play_rate = 4.0f;
                    return ezPlayer
                            .setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4);
                default:
                    play_rate = 8.0f;
                    return ezPlayer
                            .setPlaybackRate(EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8);
            }
        }
        return false;
    }


    /**
     * 打开声音
     */
    @Override
    public void openSound()
    {
        if (null != ezPlayer)
        {
            // The flag is set only when the SDK reports success; a failure shows a toast and
            // leaves the flag as it was.
            if (ezPlayer.openSound())
            {
                isSoundOpen = true;
            } else
            {
                ToastUtil
                        .show(GlobalApplication.getInstance(), "开启声音失败");
            }
        }
    }

    /**
     * 关闭声音
     */
    @Override
    public void closeSound()
    {
        if (null != ezPlayer)
        {
            // Like openSound, the flag changes only when the SDK succeeds, and a failure only
            // shows a toast.
            if (ezPlayer.closeSound())
            {
                isSoundOpen = false;
            } else
            {
                ToastUtil
                        .show(GlobalApplication.getInstance(), "关闭声音失败");
            }
        }
    }


    @Override
    public void resetSurface(SurfaceHolder holder)
    {
        if (null != ezPlayer)
        {
            // The old holder is detached before the new one is bound; if binding fails, only a
            // toast reports it.
            ezPlayer.setSurfaceHold(null);
            if (!ezPlayer.setSurfaceHold(holder))
                ToastUtil
                        .show(GlobalApplication.getInstance(), "切换播放失败");
        }

    }
}
