/*
 * Plays a live camera stream through the EZOpenSDK player, using the appkey, token, device serial
 * and channel carried in a VideoInfo. startLive sets the video level on a worker thread, then
 * creates and starts the player in a block posted to the caller's Handler. Until that post has
 * run, methods that need ezPlayer find none. Recording, capture, sound, surface switching and
 * two-way talk act on that one player, stopPreview tears it down, and results reach the
 * LiveCallBack as integer codes. One lazily created instance is shared.
 */
package com.hikvision.logisticscloud.video.live.control;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.bean.Camera;
import com.hikvision.logisticscloud.http.bean.Ezviz;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 萤石视频播放控制类。
 */
@Deprecated
public class EZLiveControl extends BaseControl {
    private static EZLiveControl instance;

    /**
     * 萤石云播放器
     */
    EZPlayer ezPlayer;

    /**
     * Tags the control with play type "ezviz". The no-argument Handler binds to the thread that
     * first calls getInstance, which must have a Looper.
     */
    private EZLiveControl() {
        setPlayType("ezviz");
        handler = new Handler();
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static EZLiveControl getInstance() {
        if (instance == null) {
            instance = new EZLiveControl();
        }
        return instance;
    }

    Handler handler;

    /**
     * 启动预览
     */
    @Override
    public void startLive(SurfaceView surfaceView, VideoInfo videoInfo, Handler handler) {
        // Resets the sound flag, so changeSound opens sound first on the new stream.
        isSoundOpen = false;
        Ezviz ezviz = videoInfo.getEzviz();
        // Without Ezviz data nothing starts and no callback fires.
        if (ezviz == null) {
            return;
        }

        String appkey = ezviz.getAppkey();
        String token = ezviz.getToken();
        // The SDK is initialised and given the token on every call, before the worker thread runs.
        EZOpenSDK.initLib(GlobalApplication.getInstance(), appkey);
        EZOpenSDK.getInstance().setAccessToken(token);
        final Camera camera = videoInfo.getCamera();

        new Thread(() -> {
            try {
                // mStreamType 0 selects level 1; any other value, for example 1, selects level 2.
                int level = (mStreamType == 0) ? 1 : 2;
                // The channel must be a decimal integer string. Otherwise parseInt throws, the
                // catch below prints it and reports 10001, and no player is created.
                EZOpenSDK.getInstance().setVideoLevel(ezviz.getDeviceserialnum(), Integer.parseInt(camera.getChannel()), level);
                // The handler parameter shadows the field, so player creation here and the SDK
                // messages set by setHandler run on the caller's handler thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions thrown inside this posted block are not caught by the
                        // worker's catch, because the block runs later on the handler's thread.
                        ezPlayer = EZOpenSDK.getInstance().createPlayer(ezviz.getDeviceserialnum(), Integer.parseInt(camera.getChannel()));
                        if (ezPlayer == null) {
                            ToastUtil.show(GlobalApplication.getInstance(), "创建播放器失败");
                            return;
                        }
                        ezPlayer.setSurfaceHold(surfaceView.getHolder());
                        ezPlayer.setHandler(handler);
                        ezPlayer.setPlayVerifyCode(ezviz.getVenificationcode());
                        // A false start is reported as 10001, the same code the worker sends for
                        // its own exceptions.
                        boolean startRealPlay = ezPlayer.startRealPlay();
                        if (!startRealPlay) {
                            if (mLiveCallBack != null) {
                                mLiveCallBack.onMessageCallback(10001);
                            }
                        }

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                if (mLiveCallBack != null) {
                    mLiveCallBack.onMessageCallback(10001);
                }
            }

        }).start();
    }

    /**
     * 停止预览停止录像和对讲
     */
    @Override
    public void stopPreview() {
        // Recording and talk are stopped before the stream, and the player is released last and
        // dropped. The state resets even when no player exists.
        if (ezPlayer != null) {
            ezPlayer.stopLocalRecord();
            ezPlayer.stopVoiceTalk();
            ezPlayer.stopRealPlay();
            ezPlayer.release();
            ezPlayer = null;
        }
        isTalking = false;
        mLiveState = LIVE_INIT;
    }

    /**
     * 开始本地录像
     */
    @Override
    public boolean startRecord(String filePath, String fileName) {
        // The path is stored before the SDK call, so it is set even if recording fails to start.
        // Without a player from startLive (none yet, or stopped) it fails.
        recordFilePath = filePath + "/" + fileName;
        return ezPlayer != null && ezPlayer.startLocalRecordWithFile(filePath + "/" + fileName);
    }

    /**
     * 停止录制分发到不同显示类去实现
     */
    @Override
    public boolean stopRecord() {
        return ezPlayer != null && ezPlayer.stopLocalRecord();
    }

    /**
     * 截图
     */
    @Override
    public boolean capture(String filePath, String fileName) {
        // Checks run in this order, and each returns false before the player is touched. An
        // unusable SD card reports 10008. Remaining space at or below mSDCardSize (256*1024*1024 =
        // 268435456) reports 10009, so a remaining size of exactly 268435456 fails. A state other
        // than LIVE_PLAY reports 10010.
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
        // A capturePicture result of -1 means failure; any other result counts as success.
        return ezPlayer.capturePicture(filePath + "/" + fileName) != -1;
    }


    /**
     * 0.创建文件
     */
    private File mPictureFile = null;

    /**
     * Rejects null or empty arguments, then makes the directory via createFileDir. It creates the
     * file only if absent and keeps it in mPictureFile, so an existing file is reused as is. Any
     * exception clears mPictureFile and returns false.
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
     * Returns the directory's absolute path after creating missing parents. It returns an empty
     * string for null or empty input or on an exception, and createPictureFile treats empty as
     * failure.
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
     * Writes the bitmap as a JPEG at quality 100 into the file that createPictureFile stored. On
     * an exception the partial file is deleted and mPictureFile cleared.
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


    /**
     * Set to true from startTalk's worker thread, and back to false by startTalk, stopTalk or
     * stopPreview.
     */
    boolean isTalking = false;

    public boolean isTalking() {
        return isTalking;
    }

    /**
     * 对讲预览
     */
    public void startTalk(VideoInfo videoInfo) {
        // A call while talking acts as a toggle: it stops talk and reports 10020, as stopTalk
        // does.
        if (isTalking) {
            ezPlayer.stopVoiceTalk();
            isTalking = false;

            if (mLiveCallBack != null) {
                mLiveCallBack.onMessageCallback(10020);
            }
        } else {
            // A null videoInfo does nothing and sends no callback.
            if (videoInfo != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The capability query runs on a worker thread. Any exception,
                            // including a null Ezviz or no player, is printed and reported as
                            // 114, a failed talk start.
                            EZConstants.EZTalkbackCapability talkbackCapability = EZOpenSDK.getInstance().getDeviceInfo(videoInfo.getEzviz().getDeviceserialnum()).isSupportTalk();
                            int capability = talkbackCapability.getCapability();
                            // Capability 1 starts talk directly. Capability 3 first sets the voice
                            // talk status to true, starts talk and reports 10019. Any other value
                            // leaves talk off and reports 10018.
                            if (capability == 1) {
                                ezPlayer.startVoiceTalk();
                                isTalking = true;
                            } else if (capability == 3) {
                                ezPlayer.setVoiceTalkStatus(true);
                                ezPlayer.startVoiceTalk();
                                isTalking = true;
                                if (mLiveCallBack != null) {
                                    mLiveCallBack.onMessageCallback(10019);
                                }
                            } else {
                                if (mLiveCallBack != null) {
                                    mLiveCallBack.onMessageCallback(10018);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mLiveCallBack != null) {
                                mLiveCallBack.onMessageCallback(114);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    public void stopTalk() {
        // Does nothing unless talk is on; otherwise it stops talk and reports 10020.
        if (isTalking) {
            ezPlayer.stopVoiceTalk();
            isTalking = false;
            if (mLiveCallBack != null) {
                mLiveCallBack.onMessageCallback(10020);
            }
        }
    }


    @Override
    public void openSound() {
        // Without a player nothing happens and isSoundOpen is unchanged; on failure only a toast
        // is shown.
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
        // Detaches the surface with null before attaching the new holder. Only the second call's
        // result decides whether the failure toast appears.
        if (ezPlayer != null && holder != null) {
            ezPlayer.setSurfaceHold(null);
            if (!ezPlayer.setSurfaceHold(holder)) {
                ToastUtil.show(GlobalApplication.getInstance(), "切换播放失败");
            }
        }
    }
}
