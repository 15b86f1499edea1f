/*
 * Plays a camera through the EZOpenSDK player, identified by the platform id and device serial
 * joined with a colon. It tags itself with play type "ys.gb28181". Unlike the threaded
 * EZLiveControl, startLive releases any existing player and then creates and starts the new one
 * synchronously on the calling thread. Recording, capture, sound and surface switching act on that
 * player, and results reach the LiveCallBack as integer codes. One lazily created instance is
 * shared.
 */
package com.hikvision.logisticscloud.video.live.control;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.http.bean.Camera;
import com.hikvision.logisticscloud.http.bean.Ezviz;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 萤石视频播放控制类。
 */
public class EZNationalControl extends BaseControl {
    private static EZNationalControl instance;

    private EZNationalControl() {
        setPlayType("ys.gb28181");
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static EZNationalControl getInstance() {
        if (instance == null) {
            instance = new EZNationalControl();
        }
        return instance;
    }


    /**
     * 萤石云播放器
     */
    EZPlayer ezPlayer;

    /**
     * 启动预览
     */
    @Override
    public void startLive(SurfaceView surfaceView, VideoInfo videoInfo, Handler mHandler) {
        // Cleared so that changeSound opens sound first on the new stream.
        isSoundOpen = false;
        Ezviz ezviz = videoInfo.getEzviz();
        if (ezviz == null) {
            ToastUtil.show(GlobalApplication.getInstance(), "初始化萤石信息为空");
            return;
        }

        String appkey = ezviz.getAppkey();
        String token = ezviz.getToken();
        EZOpenSDK.initLib(GlobalApplication.getInstance(), appkey);
        EZOpenSDK.getInstance().setAccessToken(token);

        // 关闭萤石输出LOG
        EZOpenSDK.showSDKLog(false);

        // When the surface is null, the SDK has already been initialised and the current player is
        // left running.
        if (surfaceView == null) {
            return;
        }

        // Releases the previous player and resets the state to LIVE_INIT before a new player is
        // created, so one player at most is held.
        stopPreview();
        try {
            // For example, platform id "7" and serial "ABC" give "7:ABC".
            String cameraId = ezviz.getPlatformId() + ":" + ezviz.getDeviceserialnum();
            Camera camera = videoInfo.getCamera();
            ezPlayer = EZOpenSDK.getInstance().createPlayer(cameraId, Integer.parseInt(camera.getChannel()));
            // A null player from createPlayer makes this call throw. That exception and a
            // non-numeric channel both land in the catch, which only toasts and sends no callback.
            ezPlayer.setSurfaceHold(surfaceView.getHolder());
            ezPlayer.setHandler(mHandler);
            // A false start is reported as 10001.
            boolean startRealPlay = ezPlayer.startRealPlay();
            if (!startRealPlay) {
                if (mLiveCallBack != null) {
                    mLiveCallBack.onMessageCallback(10001);
                }
            }
        } catch (Exception ex) {
            ToastUtil.show(GlobalApplication.getInstance(), "创建播放器失败");
        }

    }


    /**
     * 停止预览停止录像和对讲
     */
    @Override
    public void stopPreview() {
        // Stops recording, talk and the stream before release. The state resets to LIVE_INIT even
        // when no player exists.
        if (ezPlayer != null) {
            ezPlayer.stopLocalRecord();
            ezPlayer.stopVoiceTalk();
            ezPlayer.stopRealPlay();
            ezPlayer.release();
            ezPlayer = null;
        }
        mLiveState = LIVE_INIT;
    }


    /**
     * 开始本地录像
     */
    @Override
    public boolean startRecord(String filePath, String fileName) {
        // The path is stored before the SDK call, so it is set even if recording fails. Without a
        // player from startLive (none yet, or stopped) it fails.
        recordFilePath = filePath + "/" + fileName;
        return ezPlayer != null && ezPlayer.startLocalRecordWithFile(filePath + "/" + fileName);
    }


    /**
     * 停止录制分发到不同显示类去实现
     */
    @Override
    public boolean stopRecord() {
        // Returns false without a player from startLive.
        return ezPlayer != null && ezPlayer.stopLocalRecord();
    }


    /**
     * 截图
     */
    @Override
    public boolean capture(String filePath, String fileName) {
        // Checks run in order: an unusable SD card reports 10008, remaining space at or below
        // mSDCardSize reports 10009, and a state other than LIVE_PLAY reports 10010. Each returns
        // false before the player is used.
        boolean bSDState = UtilSDCard.isSDCardUsable();
        if (!bSDState) {
            if (mLiveCallBack != null) {
                mLiveCallBack.onMessageCallback(10008);
            }
            return false;
        }

        if (UtilSDCard.getSDCardRemainSize() <= mSDCardSize) {
            if (mLiveCallBack != null) {
                mLiveCallBack.onMessageCallback(10009);
            }
            return false;
        }

        if (LIVE_PLAY != mLiveState) {
            if (mLiveCallBack != null) {
                mLiveCallBack.onMessageCallback(10010);
            }
            return false;
        }
        // A result of -1 from capturePicture means failure.
        return ezPlayer.capturePicture(filePath + "/" + fileName) != -1;
    }


    /**
     * 0.创建文件
     */
    File mPictureFile = null;

    /**
     * Requires a non-empty path and name. Creates the directory and the file if absent and stores
     * it in mPictureFile; an exception clears mPictureFile.
     */
    private boolean createPictureFile(String filePath, String fileName) {
        if (filePath == null || fileName == null || filePath.equals("") || fileName.equals("")) {
            return false;
        }

        String fileDir = createFileDir(filePath);
        if (fileDir == null || fileDir.equals("")) {
            return false;
        }

        try {
            mPictureFile = new File(fileDir + File.separator + fileName);
            if (mPictureFile != null && !mPictureFile.exists()) {
                mPictureFile.createNewFile();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            mPictureFile = null;
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string for null or empty input or on an exception; otherwise it returns the
     * absolute path.
     */
    private String createFileDir(String strFileDir) {
        String absolutePath = "";
        if (strFileDir == null || strFileDir.equals("")) {
            return absolutePath;
        }

        File fileDir = null;
        try {
            fileDir = new File(strFileDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return absolutePath;
        }
        absolutePath = fileDir.getAbsolutePath();
        return absolutePath;
    }

    /**
     * Needs mPictureFile set by createPictureFile. On an exception the partial file is deleted and
     * the reference cleared.
     */
    private boolean writePictureToFile(Bitmap bmp) {
        if (bmp == null || mPictureFile == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            if (!mPictureFile.exists()) {
                mPictureFile.createNewFile();
            }
            fos = new FileOutputStream(mPictureFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fos.flush();
                fos.close();

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mPictureFile.delete();
            mPictureFile = null;
            return false;
        }
        return true;
    }

    private void removePictureFile() {
        try {

            if (mPictureFile != null) {
                mPictureFile.delete();
                mPictureFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Leaves mPictureFile null even if delete throws.
            mPictureFile = null;
        }

    }

    @Override
    public void openSound() {
        // The flag changes only when the SDK call succeeds; without a player nothing happens.
        if (ezPlayer != null) {
            if (ezPlayer.openSound()) {
                isSoundOpen = true;
            } else {
                ToastUtil.show(GlobalApplication.getInstance(), "开启声音失败");
            }
        }
    }

    @Override
    public void closeSound() {
        if (ezPlayer != null) {
            if (ezPlayer.closeSound()) {
                isSoundOpen = false;
            } else {
                ToastUtil.show(GlobalApplication.getInstance(), "关闭声音失败");
            }
        }
    }

    @Override
    public void resetSurface(SurfaceHolder holder) {
        // Detaches with null first; only the attach of the new holder decides the failure toast.
        if (ezPlayer != null && holder != null) {
            ezPlayer.setSurfaceHold(null);
            if (!ezPlayer.setSurfaceHold(holder)) {
                ToastUtil.show(GlobalApplication.getInstance(), "切换播放失败");
            }
        }
    }


    public static void showNotSupport() {
        // Static, so callers can show this string resource without an instance.
        ToastUtil.show(GlobalApplication.getInstance(), GlobalApplication.getInstance().getString(R.string.ezviz_national_not_support_function));
    }

    public static void showNotSupportCloud() {
        // Toasts the not-supported string resource for cloud features.
        ToastUtil.show(GlobalApplication.getInstance(), GlobalApplication.getInstance().getString(R.string.ezviz_national_not_support_cloude));
    }

}
