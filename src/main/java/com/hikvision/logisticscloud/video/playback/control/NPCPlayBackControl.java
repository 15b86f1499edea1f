/*
 * Plays recorded video from a network stream client through a Player port drawn on a SurfaceView,
 * and adds speed, snapshot, sound and recording controls. startBackPlay picks the path by type.
 * Type 0 fetches a playback address on a worker thread and posts the start back to the main
 * thread. Any other type builds RTSP info with a time range and posts the start directly. Both
 * start paths take a player port, register msgCB and dataCB, and open the client; dataCB then
 * feeds each packet into the player. The state moves from PLAY_INIT to PLAY_STREAM when the client
 * opens, to PLAYING on the first displayed frame, and back to PLAY_INIT after stopPlayBack frees
 * the port.
 */
package com.hikvision.logisticscloud.video.playback.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.VideoService;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.FileUtils;
import com.hikvision.logisticscloud.util.HikMediaTransform;
import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.util.TimerUtil;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

/**
 * mStreamRate, isSoundOpen, isRecord and mPlaybackState are used here without being declared, so
 * they come from BaseBackPlayControl.
 */
public class NPCPlayBackControl extends BaseBackPlayControl {


    private final String TAG = "----NPCPlayBackControl";
    private static final String CACHE_FOLDER = "npcHikRecord" + File.separator + "cache";
    /**
     * init creates this file, but recording does not write to it: startRecord builds its own temp
     * path from the record path.
     */
    private static final String TEMP_FILE_PATH = "sdcard/" + CACHE_FOLDER + File.separator + "temp.txt";
    // NPC 数据类型
    private static final int NPC_DATA_SDP = 0;
    /**
     * These are the iDataType values that dataCB switches on; a value with no case in the switch
     * is only counted.
     */
    private static final int NPC_DATA_VIDEO = 1;
    private static final int NPC_DATA_AUDIO = 2;
    private static final int NPC_DATA_MULTI = 3;
    private static final int NPC_DATA_HEAD = 4;
    private static final int NPC_RTMP_INFO = 5;
    private static final int NPC_DATA_VIDEOPARA = 6;
    private static final int NPC_DATA_AUDIOPARA = 7;
    private static final int NPC_DATA_AGGREGATE = 8;
    private static final int NPC_DATA_MEDIAINFO = 11;

    private NPClient npClient;
    private Player player;
    /**
     * The value -1 means no client; stopPlayBack tests against it and sets it back to -1 after
     * closing.
     */
    private int clientId = -1;
    /**
     * The value -1 means no player port; stopOnlinePlayer does nothing when it sees it and resets
     * it to -1 after freeing the port.
     */
    private int port = -1;
    private String backUrl;
    private NPClient.NPC_INFO_V1 info;
    /**
     * startBackPlay sets this to false and stopPlayBack sets it to true; the posted address reply
     * checks it before starting.
     */
    private boolean isNeedStop = false;
    /**
     * Counts the starts, so an address fetched for an earlier start is dropped.
     */
    private int startCount;
    /**
     * Both are formatted by TimerUtil in startBackPlay and sent with the address request in
     * getBackUrl.
     */
    private String startTime, endTime;
    /**
     * handleHikHead sets this from bytes 10 and 11 of the media info packet; startRecord only logs
     * it.
     */
    private boolean isH265 = false;
    private byte[] Head265 = new byte[]{73, 77, 75, 72, 1, 1, 0, 0, 2, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] Head264 = new byte[]{73, 77, 75, 72, 1, 1, 0, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * This value is sent unchanged with the playback address request.
     */
    private long fileSize;
    private FileOutputStream recordFileOutStrream;
    private String tempFilePath;
    protected String recordFilePath;
    private Handler netHandler, mainHandler;
    private SurfaceView surfaceView;
    /**
     * The current speed multiple, reset to 1 on each start. fast, slow and setSpeed double or
     * halve it within MIN_PLAY_RATIO and MAX_PLAY_RATIO, from 0.125 to 8.
     */
    private float play_rate;
    private final float MAX_PLAY_RATIO = 8.0f;
    private final float MIN_PLAY_RATIO = 0.125f;
    /**
     * 播放监听
     */
    private PlayBackCallBack playBackCallBack;
    /**
     * 是否是第一次回调
     */
    private boolean isFirstCallBack = true;
    /**
     * Type 0 takes the address fetch path and opens the player stream on the media info packet.
     * Type 2 strips 12 bytes from each video packet. Any other value uses the RTSP path.
     */
    private int type = -1;
    /**
     * getPlayerLastError returns this when there is no player, instead of asking for an error
     * code.
     */
    public static final int PLAYER_IS_NULL = 239;


    /**
     * 显示回调
     */
    private final PlayerCallBack.PlayerDisplayCB mDisplayCB = new PlayerCallBack.PlayerDisplayCB() {
        @Override
        public void onDisplay(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, int nReserved) {
            // This is set on every displayed frame. capture and openSound check for PLAYING, so
            // they only work after at least one frame has been shown. isFirstCallBack makes 1007
            // fire once per start, and both start paths set it back to true.
            mPlaybackState = PLAYING;
            if (isFirstCallBack && null != playBackCallBack) {
                playBackCallBack.onMessageCallback(1007);
                isFirstCallBack = false;
            }

        }
    };
    /**
     * NPC 数据回调
     */
    private final NPClientCB.NPCDataCB dataCB = new NPClientCB.NPCDataCB() {

        @Override
        public void onNPCData(int iClientIndex, int iDataType, Pointer pDataBuf, int iDataLen, Pointer pUser) {
            // The native buffer is copied into a Java array before it goes to the player.
            byte[] data = pDataBuf.getByteArray(0L, iDataLen);
            //统计流速
            if ((mStreamRate + iDataLen) >= Long.MAX_VALUE) {
                mStreamRate = 0;
            }
            // mStreamRate adds up the bytes received since startBackPlay reset it to 0.
            mStreamRate += iDataLen;

            switch (iDataType) {
                case NPC_DATA_AUDIOPARA:
                case NPC_DATA_HEAD:
                case NPC_DATA_VIDEOPARA:
                    break;
                case NPC_DATA_VIDEO:
                    // For type 2, the first 12 bytes of each video packet are dropped and the
                    // length shrinks by the same amount: a 1000-byte packet goes in as 988 bytes.
                    if (type == 2) {
                        player.inputData(port, handleStandarData(data), iDataLen - 12);
                    } else {
                        player.inputData(port, data, iDataLen);
                    }
                    break;
                case NPC_DATA_MEDIAINFO: {
                    // Only type 0 opens the player stream from this packet. The RTSP path has
                    // already opened it with no header, so here the header is patched in place and
                    // fed in as plain data.
                    if (type != 0) {
                        handleHikHead(data);
                        player.inputData(port, data, iDataLen);
                        return;
                    }
                    // The packet becomes the stream header, with a 10 * 1024 * 1024 byte buffer.
                    // Hard decode is set to 0 and the display callback is attached before play, so
                    // that the first frame reaches mDisplayCB.
                    player.openStream(port, data, iDataLen, 10 * 1024 * 1024);
                    player.setHardDecode(port, 0);
                    player.setDisplayCB(port, mDisplayCB);
                    if (null != surfaceView) {
                        boolean play = player.play(port, surfaceView.getHolder());
                        if (!play) {
                            LogUtils.i(TAG, "player play error with " + getPlayerLastError());
                            playBackCallBack.onMessageCallback(1006);
                        }
                    } else {
                        LogUtils.i(TAG, "player play error mTextureView == null&& surfaceView == null");
                    }
                }
                break;
                // These three types go to the player unchanged.
                case NPC_DATA_SDP:
                case NPC_DATA_AUDIO:
                case NPC_RTMP_INFO:
                    player.inputData(port, data, iDataLen);
                    break;
                // Multi and aggregate packets are counted in the stream rate but never given to
                // the player.
                case NPC_DATA_MULTI:
                case NPC_DATA_AGGREGATE:
                    break;
            }
        }
    };

    private final NPClientCB.NPCMsgCB msgCB = new NPClientCB.NPCMsgCB() {

        @Override
        public void onNPCMsg(int iClientIndex, int iMsgType, Pointer pMsg, int iMsgLen, Pointer pUser) {
            LogUtils.i(TAG, "onNPCMsg  " + iMsgType);
            // Only message type 1 ends playback; any other type logs the message text and returns.
            if (iMsgType != 1) {
                LogUtils.i(TAG, pMsg.getString(0L));
                return;
            }
            //EXCEPTION_DISCONNECT
            LogUtils.i(TAG, "onNPCMsg  " + iMsgType);
            // The message buffer belongs to the client and is only valid during this callback, so
            // it is copied before stopPlayBack destroys the client.
            String msg = new String(pMsg.getByteArray(0L, iMsgLen));
            stopPlayBack();
            // This post comes after stopPlayBack, which clears mainHandler, so the toast is not
            // dropped by that clearing.
            mainHandler.post(() -> ToastUtil.show(GlobalApplication.getInstance(), "播放出现问题 错误信息" + msg));
        }
    };
    /**
     * Asks the player for the last error on the current port, or returns PLAYER_IS_NULL when there
     * is no player.
     */
    private int getPlayerLastError() {
        int err = PLAYER_IS_NULL;
        if (null != player) {
            err = player.getLastError(port);
        }
        return err;
    }
    /**
     * 预录像数据回调
     */
    private PlayerCallBack.PlayerPreRecordCB preRecordCB = new PlayerCallBack.PlayerPreRecordCB() {
        @Override
        public void onPreRecord(int nPort, byte[] bytes, int nDataLen) {
            Log.i(TAG, "PlayerPreRecordCB nDataLen = " + nDataLen);
            try {
                if (null != recordFileOutStrream) {
                    recordFileOutStrream.write(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };


    public NPCPlayBackControl() {
        init();
    }

    public float getPlay_rate() {
        return play_rate;
    }

    public int getmLiveState() {
        return mPlaybackState;
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so the instance must be
     * created on a thread that has one. Each instance starts its own worker HandlerThread, which
     * release ends.
     */
    private void init() {
        npClient = NPClient.getInstance();
        player = Player.getInstance();
        mPlaybackState = PLAY_INIT;
        mainHandler = new Handler();
        // Each instance gets its own looper thread, named by TAG, and netHandler posts network
        // work to it.
        HandlerThread workerThread = new HandlerThread(TAG);
        workerThread.start();
        netHandler = new Handler(workerThread.getLooper());
        //创建临时文件
        if (!FileUtils.createNewFile(TEMP_FILE_PATH)) {
            LogUtils.i(TAG, "setPlayAndClientParaAndStart createNewFile failed");
        }
    }

    public void setPlayBackCallBack(PlayBackCallBack playBackCallBack) {
        this.playBackCallBack = playBackCallBack;
    }

    /**
     * Resets the state for each start and bumps startCount so that a reply for an older start is
     * dropped. stopPlayBack is not called here, so clientId and port are overwritten by the new
     * start.
     */
    public void startBackPlay(int type, VideoInfo videoInfo, Calendar startTime, Calendar endTime, long fileSize, SurfaceView surfaceView) {
        mStreamRate = 0;
        isSoundOpen = false;
        isNeedStop = false;
        startCount++;
        // The rate goes back to 1, which matches the fScale of 1 sent in the RTSP info.
        play_rate = 1f;

        this.startTime = TimerUtil.getTimeByDate(startTime.getTime());
        this.endTime = TimerUtil.getTimeByDate(endTime.getTime());
        this.fileSize = fileSize;
        this.surfaceView = surfaceView;
        this.type = type;
        if (type == 0) {
            getBackUrl();
        } else {
            info = new NPClient.NPC_INFO_V1();
            info.iProtocol = NPClient.NPCSignalProtocol.NPC_PRO_RTSP;
            info.iVersion = 1;
            info.uninfo.setType(NPClient.NPC_INFO_V1.info_union.NPC_RTSP_INFO_T_V1.class);
            info.uninfo.struRtspInfo.iVersion = 1;
            info.uninfo.struRtspInfo.fScale = 1f;
            info.uninfo.struRtspInfo.enRangeType = 0;
            // The NPT start and end are local wall-clock milliseconds times 1000: the epoch time
            // plus the zone and DST offsets. At UTC+8 with no DST, an epoch time of 0 ms gives (0
            // + 28800000 + 0) * 1000 = 28800000000. The end uses the start's offsets.
            int zoneOffset = startTime.get(Calendar.ZONE_OFFSET);
            int dstOffset = startTime.get(Calendar.DST_OFFSET);
            info.uninfo.struRtspInfo.dNptStart = (startTime.getTimeInMillis() + zoneOffset + dstOffset) * 1000;
            info.uninfo.struRtspInfo.dNptEnd = (endTime.getTimeInMillis() + zoneOffset + dstOffset) * 1000;

            // Posting, rather than calling, runs the start on the main looper after this method
            // returns, so stopPlayBack can still remove it. videoInfo.EHOMEURL is read when the
            // task runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setPlayAndClientParaAndStart(videoInfo.EHOMEURL, type);
                }
            });
        }

    }

    /**
     * The network call runs on the worker thread. An empty token, an empty URL or an exception
     * only logs, and no callback reaches the listener. startTime, endTime and fileSize are read
     * when the task runs, not when it is posted. A stop or a newer start while the request is out
     * drops its address.
     */
    private void getBackUrl() {
        // Captures the current start number; the reply compares it with startCount so that a newer
        // start wins.
        final int start = startCount;
        netHandler.post(new Runnable() {
            @Override
            public void run() {
                String clientToken = GlobalApplication.getInstance().getClientToken();
                if (TextUtils.isEmpty(clientToken)) {
                    LogUtils.i(TAG, "getBackUrl clientToken空");
                    return;
                }
                try {
                    String backUrl = VideoService.getNPCPlayBackUrl(clientToken, startTime, endTime, fileSize);
                    if (TextUtils.isEmpty(backUrl)) {
                        LogUtils.i(TAG, "getBackUrl backUrl空");
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isNeedStop || start != startCount) {
                                return;
                            }
                            setPlayAndClientParaAndStart(backUrl, type);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An empty URL stops here with only a log and no callback. Type 0 goes to the path that waits
     * for media info; every other type goes to the RTSP path.
     */
    private void setPlayAndClientParaAndStart(String url, int type) {
        if (TextUtils.isEmpty(url)) {
            LogUtils.i(TAG, "setPlayAndClientParaAndStart url is null");
            return;
        }
        if (type == 0) {
            setPlayAndClientParaAndStartFor808(url);
        } else {
            setPlayAndClientParaAndStartForEhomeAndStandar(url);
        }
    }

    /**
     * Used for type 0. It only sets the port to stream mode; openStream and play wait for the
     * media info packet in dataCB. The client id is stored before the checks, so after any
     * failure, which reports 1000, stopPlayBack can still close it.
     */
    private void setPlayAndClientParaAndStartFor808(String url) {
        if (player == null || null == npClient) {
            LogUtils.i(TAG, "setPlayAndClientParaAndStart" + "createNewFile" + " " + "player==null||npClient==null");
            return;
        }

        isFirstCallBack = true;
        backUrl = url;
        //获取播放句柄
        port = player.getPort();
        //设置输入方式
        player.setStreamOpenMode(port, 1);
        clientId = npClient.npcCreate(url, NPClient.NPCSignalProtocol.NPC_PRO_AUTO);
        if (clientId < 0) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        if (0 != npClient.npcSetTransmitMode(clientId, NPClient.NPCTransmit.NPC_TRANSMIT_TCP, 0)) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        if (0 != npClient.npcSetTimeout(clientId, 15000)) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }

        byte[] bySetKey = add0toEnd(url);
        Pointer pUserData = new Memory(1024);
        pUserData.write(0, bySetKey, 0, bySetKey.length);

        if (0 != npClient.npcSetMsgCallBack(clientId, msgCB, pUserData.getPointer(0L))) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        if (0 != npClient.npcOpen(clientId, dataCB, pUserData.getPointer(0L))) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        // Code 1001 is sent only after npcOpen succeeds, just before the state moves to
        // PLAY_STREAM.
        if (null != playBackCallBack) {
            playBackCallBack.onMessageCallback(1001);
        }
        // PLAY_STREAM means the client is open and no frame has been displayed yet.
        mPlaybackState = PLAY_STREAM;
    }


    /**
     * Used for every type except 0. The player stream is opened with no header and playing starts
     * before the client exists, so media info packets later arrive as data. It reads the info that
     * startBackPlay filled in before posting this start.
     */
    private void setPlayAndClientParaAndStartForEhomeAndStandar(String url) {
        if (player == null || null == npClient) {
            LogUtils.i(TAG, "setPlayAndClientParaAndStart" + "createNewFile" + " " + "player==null||npClient==null");
            return;
        }
        isFirstCallBack = true;
        backUrl = url;
        //获取播放句柄
        port = player.getPort();
        //设置输入方式
        player.setStreamOpenMode(port, 1);
        player.openStream(port, null, 0, 10 * 1024 * 1024);
        player.setHardDecode(port, 0);
        player.setDisplayCB(port, mDisplayCB);
        if (null != surfaceView) {
            boolean play = player.play(port, surfaceView.getHolder());
            if (!play) {
                LogUtils.i(TAG, "player play error with " + getPlayerLastError());
                playBackCallBack.onMessageCallback(1006);
                return;
            }
        } else {
            LogUtils.i(TAG, "player play error mTextureView == null&& surfaceView == null");
            return;
        }
        clientId = npClient.npcCreate(backUrl, NPClient.NPCSignalProtocol.NPC_PRO_RTSP);
        // Applies the RTSP scale and NPT range built in startBackPlay to the new client.
        if (0 != npClient.npcSetInfo(clientId, info)) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        if (0 != npClient.npcSetTransmitMode(clientId, NPClient.NPCTransmit.NPC_TRANSMIT_TCP, -1)) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        byte[] bySetKey = add0toEnd(url);
        Pointer pUserData = new Memory(1024);
        pUserData.write(0, bySetKey, 0, bySetKey.length);

        if (0 != npClient.npcSetMsgCallBack(clientId, msgCB, pUserData.getPointer(0L))) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        if (0 != npClient.npcOpen(clientId, dataCB, pUserData.getPointer(0L))) {
            playBackCallBack.onMessageCallback(1000);
            return;
        }
        if (null != playBackCallBack) {
            playBackCallBack.onMessageCallback(1001);
        }
        mPlaybackState = PLAY_STREAM;
    }


    /**
     * Returns the UTF-8 bytes plus a trailing zero, as a C string needs: "ab" gives {97, 98, 0}.
     */
    private byte[] add0toEnd(String str) {
        byte[] tempBytes = str.getBytes(StandardCharsets.UTF_8);
        byte[] dateBytes = new byte[tempBytes.length + 1];
        System.arraycopy(tempBytes, 0, dateBytes, 0, tempBytes.length);
        dateBytes[dateBytes.length - 1] = 0;
        return dateBytes;
    }


    /**
     * Ends the worker thread that init started; the view calls it when it is disposed.
     */
    public void release() {
        // quitSafely lets tasks that are already due finish and then stops the looper; posts to
        // netHandler after that are not run.
        netHandler.getLooper().quitSafely();
    }

    /**
     * The client is closed only when one was created (clientId != -1). The handler queues are
     * cleared and the player port released either way.
     */
    public void stopPlayBack() {
        //如果clientId是有效的,则停止播放
        if (npClient != null && clientId != -1) {
            Log.i(TAG, "npclient close");
            // A failed close reports 1022, and npcDestroy is still attempted.
            int iRet = npClient.npcClose(clientId);
            if (0 != iRet) {
                Log.e(TAG, "npclient npcClose error with " + iRet);
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(1022);
                }
            }
            Log.i(TAG, "npclient npcClose success");

            iRet = npClient.npcDestroy(clientId);
            if (0 != iRet) {
                Log.e(TAG, "npclient npcDestroy error with " + iRet);
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(1022);
                }
            }
            Log.i(TAG, "npclient npcDestroy success");
        }
        // Resetting the id means a second stop skips the client calls.
        clientId = -1;
        isNeedStop = true;
        // Clearing both queues drops a start posted by startBackPlay or getBackUrl that has not
        // run yet. A request already running on the worker still posts its reply, which the
        // isNeedStop check then drops.
        mainHandler.removeCallbacksAndMessages(null);
        netHandler.removeCallbacksAndMessages(null);
        stopOnlinePlayer();
    }


    /**
     * 释放players
     */
    private void stopOnlinePlayer() {
        if (null != player) {
            // When no start took a port, this returns before the state reset at the end, so
            // mPlaybackState is left unchanged.
            if (port == -1) {
                return;
            }
            boolean state = player.setDisplayCB(port, null);
            if (!state) {
                Log.e(TAG, "player setDisplayCB error with " + getPlayerLastError());
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(1021);
                }
            }
            state = player.setVideoWindow(port, 0, null);
            if (!state) {
                Log.e(TAG, "player setVideoWindow error with " + getPlayerLastError());
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(1021);
                }
            }
            state = player.stop(port);
            if (!state) {
                Log.e(TAG, "player stopPreview error with " + getPlayerLastError());
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(1021);
                }
            }
            state = player.closeStream(port);
            if (!state) {
                Log.e(TAG, "player closeStream error with " + getPlayerLastError());
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(1021);
                }
            }
            state = player.freePort(port);
            if (!state) {
                Log.e(TAG, "player freePort error with " + getPlayerLastError());
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(1021);
                }
            }
            port = -1;
            Log.i(TAG, "stopPreview player online success");
            if (null != playBackCallBack) {
                playBackCallBack.onMessageCallback(1018);
            }
        }
        mPlaybackState = PLAY_INIT;
    }


    /**
     * 获取通道已经播放的时间
     * @return 失败返回0
     */
    public int getCurrentPlayBackTime() {
        if (null == player) {
            return 0;
        }
        // A negative value from the player is returned as 0.
        int playedTime = player.getPlayedTime(port);
        return playedTime >= 0 ? playedTime: 0;
    }

    /**
     * 处理海康的head
     */
    private void handleHikHead(byte[] data) {
        // Reads bytes 10 and 11 and writes bytes 8 and 9 in place, so the array the caller then
        // passes to inputData carries the change; it needs at least 12 bytes.
        isH265 = (data[10] == 0x00) && (data[11] == 0x05);
        data[8] = 0x02;
        data[9] = 0x00;
    }

    /**
     * 国标视频拿掉前部分数据
     */
    private byte[] handleStandarData(byte[] data) {
        // A 100-byte packet gives a new 88-byte array; a packet of 12 bytes or fewer is returned
        // as the same array, unchanged.
        byte[] tempData;
        if (data.length > 12) {
            tempData = new byte[data.length - 12];
            System.arraycopy(data, 12, tempData, 0, tempData.length);
        } else {
            tempData = data;
        }

        return tempData;
    }

    /**
     * 截图
     */
    public boolean capture(String filePath) {
        if (null == player) {
            if (null != playBackCallBack) {
                playBackCallBack.onMessageCallback(10053);
            }
            return false;
        }
        if (PLAYING != mPlaybackState) {
            playBackCallBack.onMessageCallback(10010);
            return false;
        }
        byte[] imageData;
        //硬件解码
        if (1 == player.getDecoderType(port)) {
            try {
                Player.MPInteger mBmpSize = new Player.MPInteger();
                boolean result = player.getBMP(port, null, 0, mBmpSize);
                LogUtils.i(TAG, "hard captureVideoImage " + result + " " + getPlayerLastError());
                if (!result) {
                    if (null != playBackCallBack) {
                        playBackCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
                int iBmpSize = mBmpSize.value;
                imageData = new byte[iBmpSize];

                result = player.getBMP(port, imageData, imageData.length, mBmpSize);
                LogUtils.i(TAG, "hard captureVideoImage " + result + " " + getPlayerLastError());
                if (!result) {
                    if (null != playBackCallBack) {
                        playBackCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
            } catch (Exception ex) {
                LogUtils.e(TAG, "hard captureVideoImage ex = " + ex.getMessage());
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(10053);
                }
                return false;
            }
        } else {
            //软解码
            try {
                Player.MPInteger stWidth = new Player.MPInteger();
                Player.MPInteger stHeight = new Player.MPInteger();
                boolean result = player.getPictureSize(port, stWidth, stHeight);
                LogUtils.i(TAG, "soft captureVideoImage " + result + " " + getPlayerLastError());
                if (!result) {
                    if (null != playBackCallBack) {
                        playBackCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
                Player.MPInteger stSize = new Player.MPInteger();
                imageData = new byte[stWidth.value * stHeight.value * 3 / 2];
                result = player.getJPEG(port, imageData, imageData.length, stSize);
                LogUtils.i(TAG, "soft captureVideoImage " + result + " " + getPlayerLastError());
                if (!result) {
                    if (null != playBackCallBack) {
                        playBackCallBack.onMessageCallback(10053);
                    }
                    return false;
                }
            } catch (Exception ex) {
                LogUtils.e(TAG, "soft captureVideoImage ex = " + ex.getMessage());
                if (null != playBackCallBack) {
                    playBackCallBack.onMessageCallback(10053);
                }
                return false;
            }
        }
        FileUtils.bytesToFile(imageData, filePath);
        System.gc();
        return true;
    }

    /**
     * Records into filePath + "_temp", so /x/a.mp4 gives /x/a.mp4_temp, by turning on the player's
     * pre-record flag and callback; stopRecord later converts that file into filePath. If either
     * player call fails, the stream is closed and false is returned with isRecord unchanged.
     */
    public boolean startRecord(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            LogUtils.i(TAG, "createRecordFile() fail 创建录像文件失败");
            return false;
        }
        recordFilePath = filePath;
        tempFilePath = recordFilePath + "_temp";
        try {
            File recordFile = new File(tempFilePath);
            if (!FileUtils.createNewFile(tempFilePath)) {
                LogUtils.i(TAG, "createRecordFile() fail 创建录像文件失败");
                return false;
            }
            recordFileOutStrream = new FileOutputStream(tempFilePath);
            LogUtils.i(TAG, "isH265 = " + isH265);
        } catch (IOException ex) {
            LogUtils.e(TAG, ex.getMessage());
            LogUtils.i(TAG, "createRecordFile() fail 创建录像文件失败");
            return false;
        }
        //启动录像
        if (!player.setPreRecordFlag(port, true)) {
            Log.e(TAG, "player setPreRecordFlag error with " + getPlayerLastError());
            closeRecordFile();
            return false;
        }
        if (!player.setPreRecordCallBack(port, preRecordCB)) {
            Log.e(TAG, "player setPreRecordCallBack error with " + getPlayerLastError());
            closeRecordFile();
            return false;
        }
        isRecord = true;
        Log.i(TAG, "player pre record start success");
        LogUtils.d(TAG, "启动录像成功");
        return true;
    }

    /**
     * Turns off pre-record, flushes and closes the temp stream, then calls transform. If the flag
     * cannot be cleared, the stream is closed and isRecord stays true.
     */
    public boolean stopRecord() {
        if (null == player) {
            return false;
        }
        if (!player.setPreRecordFlag(port, false)) {
            Log.e(TAG, "player setPreRecordFlag error with " + getPlayerLastError());
            closeRecordFile();
            return false;
        }
        isRecord = false;
        Log.i(TAG, "player pre record stopPreview success");

        if (null != recordFileOutStrream) {
            try {
                recordFileOutStrream.flush();
                recordFileOutStrream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return transform();
    }

    /**
     * Closes the record file when recording could not be started or stopped.
     */
    private void closeRecordFile() {
        if (null != recordFileOutStrream) {
            try {
                recordFileOutStrream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将录像临时文件转换为MP4
     */
    private boolean transform() {

        if (!FileUtils.createNewFile(recordFilePath)) {
            LogUtils.i(TAG, "createRecordFile() fail 创建录像文件失败");
            return false;
        }
        HikMediaTransform.getInstance().transformPsToMP4(tempFilePath, recordFilePath, new HikMediaTransform.OnTransFormCallBack() {
            @Override
            public void onSuccess(String s) {
                Log.i(TAG, "VideoTransUtil onSuccess" + s);
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "VideoTransUtil onError" + s);
            }
        });
        return true;
    }

    /**
     * Each call doubles the rate, up to 8: 1, 2, 4, 8. One player.fast is followed by the matching
     * server scale, which keeps the two in step. At the cap this returns true without any call.
     * The rate changes only after player.fast succeeded.
     */
    public boolean fast() {
        if (play_rate >= MAX_PLAY_RATIO) {
            return true;
        }
        if (null != player && port != -1) {
            boolean result = player.fast(port);
            if (!result) {
                return false;
            }
            play_rate *= 2;
            return npClient.npcChangeScale(clientId, play_rate) == 0;
        }
        return false;
    }

    /**
     * Works like fast in reverse: it halves the rate down to 0.125 (1, 0.5, 0.25, 0.125), with one
     * player.slow per step followed by the server scale. At the floor it returns true without any
     * call.
     */
    public boolean slow() {
        if (play_rate <= MIN_PLAY_RATIO) {
            return true;
        }
        if (null != player && port != -1) {
            boolean result = player.slow(port);
            if (!result) {
                return false;
            }
            play_rate /= 2;
            return npClient.npcChangeScale(clientId, play_rate) == 0;
        }
        return false;
    }

    /**
     * Maps group 0 to 5 onto 0.125, 0.25, 0.5, 1, 2 and 4, and any other group onto 8. It then
     * calls player.fast or player.slow once per doubling or halving until play_rate reaches that
     * speed: from 1 to group 5 is fast twice, 1 to 2 to 4. A failed step returns false with
     * play_rate at the steps already done and no scale sent.
     */
    public boolean setSpeed(int groupid) {
        float speed = 8f;
        switch (groupid) {
            case 1:
                speed = 0.25f;
                break;
            case 2:
                speed = 0.5f;
                break;
            case 3:
                speed = 1.0f;
                break;
            case 4:
                speed = 2.0f;
                break;
            case 5:
                speed = 4f;
                break;
            case 0:
                speed = 0.125f;
                break;
            default:
                speed = 8f;
                break;
        }
        if(speed > play_rate) {
            while (play_rate < speed) {
                if(!player.fast(port)) {
                    return false;
                }
                play_rate *= 2;
                if(play_rate > MAX_PLAY_RATIO){
                    play_rate = MAX_PLAY_RATIO;
                }
            }
        } else if(speed < play_rate) {
            while (play_rate > speed) {
                if(!player.slow(port)) {
                    return false;
                }
                play_rate /= 2;
                if(play_rate < MIN_PLAY_RATIO){
                    play_rate = MIN_PLAY_RATIO;
                }
            }
        } else {
            return true;
        }
        // The server scale is sent once, after all the local steps have succeeded.
        return npClient.npcChangeScale(clientId, play_rate) == 0;
    }

    @Override
    public void openSound() {
        // Audio needs PLAYING, meaning a frame has been displayed.
        if (PLAYING != mPlaybackState) {
            ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启音频");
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
        if (null == player) {
            return;
        }
        // Unlike playSound, stopSound takes no port.
        if (player.stopSound()) {
            isSoundOpen = false;
        } else {
            ToastUtil.show(GlobalApplication.getInstance(), "关闭声音失败");
        }
    }

    @Override
    public void resetSurface(SurfaceHolder holder) {
        if (null != player) {
            player.setVideoWindow(port, 0, holder);
            if (!player.play(port, holder)) {
                ToastUtil.show(GlobalApplication.getInstance(), "切换播放失败");
            }
        }
    }
}
