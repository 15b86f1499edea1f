/*
 * Plays one live stream at a time through a single, lazily created instance that shares the
 * NPClient and Player objects. startLive picks the sub or main URL from the VideoInfo, opens it
 * through the client, and registers dataCB and msgCB. dataCB feeds the stream into one player
 * port: the first SDP block opens the player stream, registers the display callback and starts
 * rendering to the stored SurfaceView, and later video and audio blocks are pushed into the same
 * port. The first displayed frame moves the state to LIVE_PLAY, which capture and the sound
 * methods require. Recording collects the player's pre-record data in a temp file and converts it
 * to MP4 on stop. stop closes the client first, then releases the player port and returns the
 * state to LIVE_INIT.
 */
package com.hikvision.logisticscloud.video.live.control;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.http.bean.MonitoringPoint;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.FileUtils;
import com.hikvision.logisticscloud.util.HikMediaTransform;
import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

/**
 * 单例，实例化一个播放控件，通道负责解析平台返回的预览地址，所有的播放控制都通过该地址控制播放开始与合适停止。
 */
public class NPCLiveControl extends BaseControl {

    /**
     * Data type codes seen in onNPCData: the SDP block opens the player stream, and video and
     * audio blocks are fed into it.
     */
    private static final int NPC_DATA_SDP = 0;

    private static final int NPC_DATA_VIDEO = 1;

    private static final int NPC_DATA_AUDIO = 2;

    /**
     * Data type whose bytes 10 and 11 set isH265.
     */
    private static final int HIK_MEDIAINFO = 11;


    /**
     * Buffer size handed to openStreamAdvanced: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final int BUFF_SIZE = 2 * 1024 * 1024;

    /**
     * Returned by getPlayerLastError in place of a player error code when no Player is held.
     */
    public static final int PLAYER_IS_NULL = 0xef;
    private static NPCLiveControl instance;

    /**
     * Set from a HIK_MEDIAINFO block or by setH265; it is only logged when a recording starts.
     */
    private boolean isH265;

    private Player player;
    private NPClient npClient;

    /**
     * Handle returned by npcCreate; stop and the callbacks use it, and it stays -1 until a stream
     * is created.
     */
    private int clientId = -1;

    /**
     * Player port taken at each start; capture, sound, recording and stop all act on this one
     * port.
     */
    private int port = -1;


    /**
     * Bytes received since the last one-second timer tick: the SDP block sets it, video and audio
     * blocks add to it, and the timer logs it and resets it to zero.
     */
    private long mDataLenPerSecond = 0;

    /**
     * Created for each SDP block and cancelled in stop.
     */
    private Timer mDataTimer;

    private VideoInfo videoInfo;


    /**
     * Read from the view's tag_point tag; its type chooses the signal protocol.
     */
    private MonitoringPoint point;

    /**
     * Temp file stream opened by startRecord and written by preRecordCB; it is null until the
     * first recording.
     */
    private FileOutputStream recordFileOutStrream;

    private String tempFilePath;

    /**
     * Set by preRecordCB when a write throws and cleared by startRecord; it is volatile because it
     * is set in the player callback and read in stopRecord.
     */
    private volatile boolean recordWriteFailed;

    private NPCLiveControl() {
        setPlayType("808_lRkRhoAS");
        init();
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static NPCLiveControl getInstance() {
        if (instance == null) {
            instance = new NPCLiveControl();
        }
        return instance;
    }

    private void init() {
        npClient = NPClient.getInstance();
        player = Player.getInstance();
        mLiveState = LIVE_INIT;
    }


    @Override
    public void startLive(SurfaceView surfaceView, VideoInfo videoInfo, Handler mHandler) {
        isSoundOpen = false;
        mStreamRate = 0;
        this.videoInfo = videoInfo;
        this.mSurfaceView = surfaceView;
        point = (MonitoringPoint) mSurfaceView.getTag(R.id.tag_point);
        setPlayAndClientParaAndStart();
    }


    private void setPlayAndClientParaAndStart() {
        // The port stays taken until stop or one of the failure paths below frees it.
        port = player.getPort();
        // If the open mode cannot be set, the port is freed and the method returns after logging;
        // no callback code is reported.
        if (!player.setStreamOpenMode(port, 0)) {
            int nerror = getPlayerLastError();
            LogUtils.i(TAG, "player setStreamOpenMode error with " + nerror);
            player.freePort(port);
            return;
        }
        // With a null videoInfo or URL holder, nothing further happens and no callback code is
        // sent.
        if (videoInfo != null && videoInfo.getUrl() != null) {
            String url;
            // A stream type of 0 picks the sub URL; any other value picks the main URL.
            if (mStreamType == 0) {//辅视频
                url = videoInfo.getUrl().getSub();
            } else {//主视频
                url = videoInfo.getUrl().getMain();
            }
            if (this.videoInfo.getUrl() != null && !TextUtils.isEmpty(url)) {
                // Points of type ehome and GB28181 force RTSP signalling; every other type lets
                // the client choose with NPC_PRO_AUTO.
                boolean protocol = "ehome".equals(point.getType()) || "GB28181".equals(point.getType());//区分接入类型
                clientId = npClient.npcCreate(url,
                        protocol ? NPClient.NPCSignalProtocol.NPC_PRO_RTSP : NPClient.NPCSignalProtocol.NPC_PRO_AUTO);

                // The URL is passed as a zero-terminated UTF-8 string in a 1024-byte native block,
                // which both callbacks receive as user data.
                byte[] urlByte = add0toEnd(url);
                Pointer userData = new Memory(1024);
                userData.write(0, urlByte, 0, urlByte.length);
                // A failed callback registration is only reported with its code. A failed open is
                // reported, the client and the port are released, and neither 10000 nor state 1
                // follows.
                if (0 > npClient.npcSetMsgCallBack(clientId, msgCB, userData)) {
                    if (null != mLiveCallBack) {
                        mLiveCallBack.onMessageCallback(10050);
                    }
                }
                if (0 > npClient.npcOpen(clientId, dataCB, userData)) {
                    if (null != mLiveCallBack) {
                        mLiveCallBack.onMessageCallback(10051);
                    }
                    npClient.npcDestroy(clientId);
                    player.freePort(port);
                    return;
                }
                // 10000 reports that the stream opened. LIVE_STREAM lets stop run, while LIVE_PLAY
                // waits for the first displayed frame.
                if (null != mLiveCallBack) {
                    mLiveCallBack.onMessageCallback(10000);
                }
                mLiveState = LIVE_STREAM;
            } else {
                player.freePort(port);
                if (null != mLiveCallBack) {
                    mLiveCallBack.onMessageCallback(10001);
                }
            }
        }

    }

    /**
     * Copies the UTF-8 bytes and appends one 0 byte; for example, "rtsp" gives 4 bytes plus the 0,
     * so 5 bytes.
     */
    private byte[] add0toEnd(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        byte[] endBytes = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, endBytes, 0, bytes.length);
        endBytes[endBytes.length - 1] = 0;
        return endBytes;
    }

    /**
     * Reads the error of the current port.
     */
    private int getPlayerLastError() {
        if (null != player) {
            return player.getLastError(port);
        } else {
            return PLAYER_IS_NULL;
        }
    }

    @Override
    public void stopPreview() {
        stop();
    }

    /**
     * Returns at once in LIVE_INIT, so a call before any stream or a second call does nothing.
     */
    private void stop() {
        if (mLiveState == LIVE_INIT) {
            return;
        }

        // The client is closed and destroyed first, so the data callback no longer feeds the port
        // while the player steps below release it.
        npClient.npcClose(clientId);
        npClient.npcDestroy(clientId);

        // Each player step only logs its error, so a failure does not stop the later steps or the
        // port release.
        if (!player.resetBuffer(port, 1)) {
            int nerror = getPlayerLastError();
            LogUtils.e(TAG, "player resetBuffer error with " + nerror);
        }

        if (!player.setVideoWindow(port, 0, null)) {
            int nerror = getPlayerLastError();
            LogUtils.e(TAG, "player stopPlay error with " + nerror);
        }

        if (!player.stop(port)) {
            int nerror = getPlayerLastError();
            LogUtils.e(TAG, "player stopPlay error with " + nerror);
        }

        if (!player.closeStream(port)) {
            int nerror = getPlayerLastError();
            LogUtils.e(TAG, "player closeStream error with " + nerror);
        }

        if (!player.freePort(port)) {
            int nerror = getPlayerLastError();
            LogUtils.e(TAG, "player freePort error with " + nerror);
        }

        if (null != mDataTimer) {
            mDataTimer.cancel();
        }
        // 10003 is also sent when the stop comes from the stream-close message in msgCB.
        if (null != mLiveCallBack) {
            mLiveCallBack.onMessageCallback(10003);
        }
        mLiveState = LIVE_INIT;
    }

    @Override
    public boolean capture(String fileDir, String fileName) {
        String filePath = fileDir + "/" + fileName;
        if (null == player) {
            if (null != mLiveCallBack) {
                mLiveCallBack.onMessageCallback(10053);
            }
            return false;
        }
        // Only a frame already on screen can be captured; otherwise 10010 is reported.
        if (LIVE_PLAY != mLiveState) {
            mLiveCallBack.onMessageCallback(10010);
            return false;
        }

        byte[] picBytes;
        boolean ret;
        int nerror;
        if (1 == player.getDecoderType(port)) {
            try {
                Player.MPInteger sizePic = new Player.MPInteger();
                // This first call passes a null buffer of size 0 so that sizePic receives the size
                // needed; the second call fills a buffer of that size.
                ret = player.getBMP(port, null, 0, sizePic);
                nerror = getPlayerLastError();
                LogUtils.i(TAG, "hard captureVideoImage " + ret + " " + nerror);
                if (!ret) {
                    if (null != mLiveCallBack) {
                        mLiveCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
                picBytes = new byte[sizePic.value];
                ret = player.getBMP(port, picBytes, sizePic.value, sizePic);
                nerror = getPlayerLastError();
                LogUtils.i(TAG, "hard captureVideoImage " + ret + " " + nerror);
                if (!ret) {
                    if (null != mLiveCallBack) {
                        mLiveCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "hard captureVideoImage ex = " + e.getMessage());
                if (null != mLiveCallBack) {
                    mLiveCallBack.onMessageCallback(10053);
                }
                return false;
            }
        } else {
            try {
                Player.MPInteger width = new Player.MPInteger();
                Player.MPInteger height = new Player.MPInteger();
                ret = player.getPictureSize(port, width, height);
                nerror = getPlayerLastError();
                LogUtils.i(TAG, "soft captureVideoImage " + ret + " " + nerror);
                if (!ret) {
                    if (null != mLiveCallBack) {
                        mLiveCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
                Player.MPInteger sizePic = new Player.MPInteger();
                // The buffer is sized as width × height × 3 / 2; for example, 1920 × 1080 gives
                // 3,110,400 bytes.
                int alPicSize = width.value * height.value * 3 / 2;
                picBytes = new byte[alPicSize];
                ret = player.getJPEG(port, picBytes, alPicSize, sizePic);
                nerror = getPlayerLastError();
                LogUtils.i(TAG, "soft captureVideoImage " + ret + " " + nerror);
                if (!ret) {
                    if (null != mLiveCallBack) {
                        mLiveCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
                // Only the JPEG's own length, sizePic, is kept for the file.
                picBytes = Arrays.copyOf(picBytes, sizePic.value);
            } catch (Exception e) {
                LogUtils.e(TAG, "soft captureVideoImage ex = " + e.getMessage());
                if (null != mLiveCallBack) {
                    mLiveCallBack.onMessageCallback(10053);
                }
                return false;
            }
        }
        // The picture is written to fileDir/fileName.
        FileUtils.bytesToFile(picBytes, filePath);
        System.gc();
        return true;
    }

    @Override
    public boolean startRecord(String fileDir, String fileName) {
        // Data goes to temp_<fileName> first, and the final name later receives the MP4 made by
        // transform.
        recordFilePath = fileDir + "/" + fileName;
        tempFilePath = fileDir + "/temp_" + fileName;
        if (TextUtils.isEmpty(tempFilePath)) {
            LogUtils.i(TAG, "createRecordFile() fail 创建临时录像文件失败");
            return false;
        }
        try {
            File recordFile = new File(tempFilePath);
            if (!FileUtils.createNewFile(tempFilePath)) {
                LogUtils.i(TAG, "createRecordFile() fail 创建录像文件失败");
                return false;
            }
            // recordWriteFailed is cleared so that a failure from an earlier recording does not
            // carry over.
            recordFileOutStrream = new FileOutputStream(recordFile);
            recordWriteFailed = false;
            LogUtils.i(TAG, "isH265 = " + isH265);
        } catch (IOException e) {
            LogUtils.e(TAG, e.getMessage());
            LogUtils.i(TAG, "createRecordFile() fail 创建录像文件失败");
            return false;
        }


        // Recording is live only after both the pre-record flag and its callback are set. A
        // failure here closes the temp file stream.
        if (!player.setPreRecordFlag(port, true)) {
            int nError = getPlayerLastError();
            Log.e(TAG, "player setPreRecordFlag error with " + nError);
            closeRecordFile();
            return false;
        }
        if (!player.setPreRecordCallBack(port, preRecordCB)) {
            int nError = getPlayerLastError();
            Log.e(TAG, "player setPreRecordCallBack error with " + nError);
            closeRecordFile();
            return false;
        }
        Log.i(TAG, "player pre record start success");
        LogUtils.d(TAG, "启动录像成功");
        return true;
    }


    @Override
    public boolean stopRecord() {

        if (null == player) {
            return false;
        }
        // Clearing the flag ends the pre-record data. If that fails, the temp file is closed and
        // false is returned without any conversion.
        if (!player.setPreRecordFlag(port, false)) {
            int nError = getPlayerLastError();
            Log.e(TAG, "player setPreRecordFlag error with " + nError);
            closeRecordFile();
            return false;
        }
        Log.i(TAG, "player pre record stopPreview success");
        // Read before the close, as a late write to the closed stream is no loss. A recording with
        // a failed write is incomplete, so it is reported as failed.
        boolean written = !recordWriteFailed;
        if (null != recordFileOutStrream) {
            try {
                recordFileOutStrream.flush();
                recordFileOutStrream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // The conversion runs only when no write failed.
        return written && transform();
    }

    private void closeRecordFile() {
        if (null == recordFileOutStrream) {
            return;
        }
        try {
            recordFileOutStrream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the final file, then hands the temp file to HikMediaTransform. true does not reflect
     * the conversion's result, which only reaches the log through onSuccess or onError.
     */
    private boolean transform() {
        if (!FileUtils.createNewFile(recordFilePath)) {
            LogUtils.i(TAG, "createRecordFile() fail 创建录像文件失败");
            return false;
        }

        HikMediaTransform.getInstance().transformPsToMP4(tempFilePath, recordFilePath, new HikMediaTransform.OnTransFormCallBack() {
            @Override
            public void onSuccess(String str) {
                Log.i(TAG, "VideoTransUtil onSuccess" + str);
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "VideoTransUtil onError" + s);
            }
        });
        return true;
    }

    @Override
    public void openSound() {
        if (LIVE_PLAY != mLiveState) {
            LogUtils.d(TAG, "非播放状态不能开启音频");
            mLiveCallBack.onMessageCallback(10012);
            return;
        }
        if (null == player) {
            return;
        }
        if (player.playSound(port)) {
            isSoundOpen = true;
        } else {
            ToastUtil.show(GlobalApplication.getInstance(), "开启声音失败");
        }
    }


    @Override
    public void closeSound() {
        if (LIVE_PLAY != mLiveState) {
            LogUtils.d(TAG, "非播放状态不能关闭音频");
            return;
        }
        if (null == player) {
            return;
        }
        if (player.stopSound()) {
            isSoundOpen = false;
        } else {
            ToastUtil.show(GlobalApplication.getInstance(), "关闭声音失败");
        }
    }

    @Override
    public void resetSurface(SurfaceHolder holder) {
        if (null == player || null == holder) {
            return;
        }
        player.play(port, holder);
    }

    /**
     * Runs for each displayed frame. It sends 10002 only on the first frame after the state left
     * LIVE_PLAY, then sets LIVE_PLAY.
     */
    private final PlayerCallBack.PlayerDisplayCB mDisplayCB = new PlayerCallBack.PlayerDisplayCB() {
        @Override
        public void onDisplay(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, int nReserved) {
            if (null != mLiveCallBack && LIVE_PLAY != mLiveState) {
                mLiveCallBack.onMessageCallback(10002);
            }
            mLiveState = LIVE_PLAY;
        }
    };


    /**
     * Overrides the value that a later HIK_MEDIAINFO block would set.
     */
    public void setH265(boolean h265) {
        this.isH265 = h265;
    }

    /**
     * Handles each block from the client according to its data type.
     */
    private final NPClientCB.NPCDataCB dataCB = new NPClientCB.NPCDataCB() {
        @Override
        public void onNPCData(int clientIndex, int dataType, Pointer pInfo, int nInfoLen, Pointer pUser) {
            // mStreamRate counts the bytes of every block type and restarts at zero once adding
            // the block would reach Long.MAX_VALUE.
            if (mStreamRate + nInfoLen >= Long.MAX_VALUE) {
                mStreamRate = 0;
            }
            mStreamRate += nInfoLen;
            // Copies the native block into a Java array before it is used.
            byte[] data = pInfo.getByteArray(0, nInfoLen);
            switch (dataType) {
                case HIK_MEDIAINFO:
                    // isH265 becomes true only when bytes 10 and 11 are 0x00 and 0x05, and false
                    // otherwise.
                    isH265 = (data[10] == 0x00 && data[11] == 0x05);
                    break;
                case NPC_DATA_SDP:
                    // The session info carries type 1 and the SDP length, and the SDP bytes
                    // themselves open the stream.
                    Player.SESSION_INFO sessionInfo = new Player.SESSION_INFO();
                    sessionInfo.nInfoLen = nInfoLen;
                    sessionInfo.nInfoType = 1;

                    // If the stream cannot be opened, nothing is played and no callback code is
                    // sent.
                    if (!player.openStreamAdvanced(port, 1, sessionInfo, data, BUFF_SIZE)) {
                        int nError = getPlayerLastError();
                        LogUtils.i(TAG, "player openStreamAdvanced error with " + nError);
                        return;
                    }
                    if (!player.setDisplayBuf(port, 15)) {
                        int nError = getPlayerLastError();
                        LogUtils.i(TAG, "player setDisplayBuf error with " + nError);
                    }

                    if (!player.setHardDecode(port, 0)) {
                        int nError = getPlayerLastError();
                        LogUtils.i(TAG, "player setHardDecode error with " + nError);
                    }
                    // mDisplayCB moves the state to LIVE_PLAY on the first frame, which capture
                    // and sound depend on.
                    if (!player.setDisplayCB(port, mDisplayCB)) {
                        int nError = getPlayerLastError();
                        LogUtils.i(TAG, "player setDisplayCB error with " + nError);
                    }

                    // Without a view, the stream stays open but is not shown, and the rate timer
                    // is not started.
                    if (null == mSurfaceView) {
                        LogUtils.i(TAG, "player play error mTextureView == null&& surfaceView == null");
                        return;
                    }

                    if (!player.play(port, mSurfaceView.getHolder())) {
                        int nError = getPlayerLastError();
                        LogUtils.i(TAG, "player play error with " + nError);
                    }
                    // The count starts from the SDP length; the timer logs it and resets it to
                    // zero at once and then every 1000 ms.
                    mDataLenPerSecond = data.length;
                    mDataTimer = new Timer();
                    mDataTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LogUtils.i(TAG, "mDataLenPerSecond = " + mDataLenPerSecond);
                            mDataLenPerSecond = 0;
                        }
                    }, 0, 1000);
                    break;
                case NPC_DATA_VIDEO:
                case NPC_DATA_AUDIO:
                    // Video and audio go to the same port, and a rejected block is only logged.
                    if (null == player) {
                        return;
                    }
                    if (!player.inputData(port, data, nInfoLen)) {
                        int nError = getPlayerLastError();
                        LogUtils.i(TAG, "player inputData error with " + nError);
                    }
                    mDataLenPerSecond += nInfoLen;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Message type 1 stops the preview; every other type is logged as a string read from pMsgInfo.
     */
    private NPClientCB.NPCMsgCB msgCB = new NPClientCB.NPCMsgCB() {
        @Override
        public void onNPCMsg(int clientIndex, int eMsgType, Pointer pMsgInfo, int pInfoLen, Pointer pUser) {
            LogUtils.i(TAG, "onNPCMsg  " + eMsgType);
            if (1 != eMsgType) {
                String msg = pMsgInfo.getString(0);
                LogUtils.i(TAG, msg);
            } else {//连接断开结束播放
                LogUtils.i(TAG, "NPC_STREAM_CLOSE");
                // Stopping runs the full stop sequence, which reports 10003.
                stopPreview();
            }
        }
    };

    /**
     * Appends all of pBuf to the temp file. A write error sets recordWriteFailed, so stopRecord
     * returns false.
     */
    private PlayerCallBack.PlayerPreRecordCB preRecordCB = new PlayerCallBack.PlayerPreRecordCB() {
        @Override
        public void onPreRecord(int nPort, byte[] pBuf, int nDataLen) {
            Log.i(TAG, "PlayerPreRecordCB nDataLen = " + nDataLen);
            try {
                if (null != recordFileOutStrream) {
                    recordFileOutStrream.write(pBuf);
                }
            } catch (IOException e) {
                e.printStackTrace();
                recordWriteFailed = true;
            }

        }
    };


}
