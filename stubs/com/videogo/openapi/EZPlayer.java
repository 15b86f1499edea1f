// Stand-in for the video cloud SDK's EZPlayer: plays one camera of the SDK stand-in's cloud (see
// EZOpenSDK). Nothing is decoded or drawn: starting live play, playback or talk checks the camera
// on the player's own thread against the stand-in world and posts the result to the caller's
// Handler (live 102/103, size 134, playback 205/206/208, finished 201, stopped 221, talk
// 113/114/115). Playback keeps a clock (position, rate, pause, seek); the stream's flow grows with
// the camera quality's bit rate; capture writes a JPEG of the stream's size and a local recording
// writes a file of the stream bytes received while it ran.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EZPlayer {
    private static final int MSG_REALPLAY_SUCCESS = 102;
    private static final int MSG_REALPLAY_FAIL = 103;
    private static final int MSG_TALK_SUCCESS = 113;
    private static final int MSG_TALK_FAIL = 114;
    private static final int MSG_TALK_STOPPED = 115;
    private static final int MSG_PLAYBACK_FINISHED = 201;
    private static final int MSG_PLAYBACK_SUCCESS = 205;
    private static final int MSG_PLAYBACK_FAIL = 206;
    private static final int MSG_PLAYBACK_CONNECTION_ERROR = 208;
    private static final int MSG_PLAYBACK_STOPPED = 221;

    private enum State { IDLE, REALPLAY, PLAYBACK }

    private final EZOpenSDK sdk;
    private final String deviceSerial;
    private final int cameraNo;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private Handler handler;
    private Object surface;
    private String verifyCode;
    private boolean released;
    private EZOpenSDKListener.EZStreamDownloadCallback downloadCallback;

    /** Bumped by every start and stop, so a start still connecting knows it was called off. */
    private int session;
    private State pending = State.IDLE;
    private State state = State.IDLE;
    private JSONObject camera;
    private boolean soundOpen;

    /** Clock of the stream: flow in bytes and playback position in ms, both settled up to since. */
    private long since;
    private long flowBytes;
    private long begin;
    private long position;
    private long end;
    private float speed = 1f;
    private boolean paused;
    private ScheduledFuture<?> finish;

    private int talkSession;
    private boolean talking;
    private boolean speaking;
    private boolean microphone;

    private OutputStream record;
    private String recordPath;
    private long recordFrom;
    private long recordFromTime;

    EZPlayer(EZOpenSDK sdk, String deviceSerial, int cameraNo) {
        this.sdk = sdk;
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
    }

    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
    }

    public synchronized boolean setSurfaceHold(SurfaceHolder holder) {
        surface = holder;
        return !released;
    }

    public synchronized boolean setSurfaceEx(SurfaceTexture texture) {
        surface = texture;
        return !released;
    }

    public synchronized void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public synchronized void setStreamDownloadCallback(EZOpenSDKListener.EZStreamDownloadCallback callback) {
        downloadCallback = callback;
    }

    // ------------------------------------------------------------ live play and playback

    public boolean startRealPlay() {
        return start(State.REALPLAY, null, 0, 0);
    }

    public boolean startPlayback(EZCloudRecordFile file) {
        return start(State.PLAYBACK, file, file.getStartTime().getTimeInMillis(), file.getStopTime().getTimeInMillis());
    }

    public boolean startPlayback(EZDeviceRecordFile file) {
        return start(State.PLAYBACK, file, file.getStartTime().getTimeInMillis(), file.getStopTime().getTimeInMillis());
    }

    public boolean startPlayback(Calendar startTime, Calendar stopTime) {
        return start(State.PLAYBACK, null, startTime.getTimeInMillis(), stopTime.getTimeInMillis());
    }

    /** False when released or a stream is open or opening; otherwise the result comes as a message. */
    private synchronized boolean start(State kind, Object file, long from, long to) {
        if (released || state != State.IDLE || pending != State.IDLE) {
            return false;
        }
        pending = kind;
        int id = ++session;
        String code = verifyCode;
        worker.execute(() -> open(id, kind, file, from, to, code));
        return true;
    }

    private void open(int id, State kind, Object file, long from, long to, String code) {
        JSONObject opened = null;
        ErrorInfo failure = null;
        try {
            opened = sdk.openStream(deviceSerial, cameraNo, code, !(file instanceof EZCloudRecordFile));
            if (kind == State.PLAYBACK && !hasRecording(opened, file, from, to)) {
                failure = new ErrorInfo(EZOpenSDK.ERROR_NO_RECORD, "no recording at that time");
            }
        } catch (BaseException e) {
            failure = e.getErrorInfo();
        }
        synchronized (this) {
            if (id != session) {
                return;
            }
            pending = State.IDLE;
            if (failure != null) {
                EZOpenSDK.log("play " + deviceSerial + "/" + cameraNo + " failed: " + failure);
                int what = kind == State.REALPLAY ? MSG_REALPLAY_FAIL
                        : failure.errorCode == EZOpenSDK.ERROR_DEVICE_OFFLINE ? MSG_PLAYBACK_CONNECTION_ERROR
                        : MSG_PLAYBACK_FAIL;
                post(what, failure.errorCode, failure);
                return;
            }
            camera = opened;
            state = kind;
            since = System.currentTimeMillis();
            speed = 1f;
            paused = false;
            begin = from;
            position = from;
            end = to;
            if (kind == State.PLAYBACK) {
                scheduleFinish();
            }
            post(kind == State.REALPLAY ? MSG_REALPLAY_SUCCESS : MSG_PLAYBACK_SUCCESS, 0, null);
            JSONObject quality = EZOpenSDK.quality(camera);
            post(EZConstants.MSG_VIDEO_SIZE_CHANGED, 0, quality.optInt("width") + ":" + quality.optInt("height"));
        }
    }

    /** A cloud file must be one of the camera's cloud recordings; other playback needs a device recording in the time. */
    private static boolean hasRecording(JSONObject camera, Object file, long from, long to) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(from);
        Calendar stop = Calendar.getInstance();
        stop.setTimeInMillis(to);
        if (file instanceof EZCloudRecordFile) {
            for (JSONObject record : EZOpenSDK.records(camera, "cloudRecords", start, stop)) {
                if (record.optString("fileId").equals(((EZCloudRecordFile) file).getFileId())) {
                    return true;
                }
            }
            return false;
        }
        return !EZOpenSDK.records(camera, "deviceRecords", start, stop).isEmpty();
    }

    public synchronized boolean stopRealPlay() {
        if (state != State.REALPLAY && pending != State.REALPLAY) {
            return false;
        }
        stopStream();
        return true;
    }

    public synchronized boolean stopPlayback() {
        if (state != State.PLAYBACK && pending != State.PLAYBACK) {
            return false;
        }
        stopStream();
        post(MSG_PLAYBACK_STOPPED, 0, null);
        return true;
    }

    private void stopStream() {
        settle();
        session++;
        pending = State.IDLE;
        state = State.IDLE;
        soundOpen = false;
        if (finish != null) {
            finish.cancel(false);
        }
    }

    public synchronized boolean pausePlayback() {
        if (state != State.PLAYBACK || paused) {
            return false;
        }
        settle();
        paused = true;
        finish.cancel(false);
        return true;
    }

    public synchronized boolean resumePlayback() {
        if (state != State.PLAYBACK || !paused || position >= end) {
            return false;
        }
        settle();
        paused = false;
        scheduleFinish();
        return true;
    }

    /** Moves playback to time when it lies in what is being played. */
    public synchronized boolean seekPlayback(Calendar time) {
        long to = time.getTimeInMillis();
        if (state != State.PLAYBACK || to < begin || to >= end) {
            return false;
        }
        settle();
        position = to;
        scheduleFinish();
        return true;
    }

    public boolean setPlaybackRate(EZConstants.EZPlaybackRate rate) {
        return setPlaybackRate(rate, 0);
    }

    /** mode is taken as given: with nothing decoded it changes nothing here. */
    public synchronized boolean setPlaybackRate(EZConstants.EZPlaybackRate rate, int mode) {
        if (state != State.PLAYBACK) {
            return false;
        }
        settle();
        speed = rate.speed;
        scheduleFinish();
        return true;
    }

    /** The playback position, or now for live play; null with no stream. */
    public synchronized Calendar getOSDTime() {
        if (state == State.IDLE) {
            return null;
        }
        settle();
        Calendar time = Calendar.getInstance();
        if (state == State.PLAYBACK) {
            time.setTimeInMillis(position);
        }
        return time;
    }

    /** Bytes received since the player was created. */
    public synchronized long getStreamFlow() {
        settle();
        return flowBytes;
    }

    private void settle() {
        long now = System.currentTimeMillis();
        if (state != State.IDLE && !paused) {
            float rate = state == State.PLAYBACK ? speed : 1f;
            long elapsed = (long) ((now - since) * rate);
            if (state == State.PLAYBACK) {
                elapsed = Math.min(elapsed, end - position);
                position += elapsed;
            }
            flowBytes += elapsed * EZOpenSDK.quality(camera).optInt("kbps") / 8;
        }
        since = now;
    }

    private void scheduleFinish() {
        if (finish != null) {
            finish.cancel(false);
        }
        if (paused) {
            return;
        }
        int id = session;
        long delay = (long) ((end - position) / speed);
        finish = worker.schedule(() -> finished(id), Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    private synchronized void finished(int id) {
        if (id != session || state != State.PLAYBACK || paused) {
            return;
        }
        settle();
        position = end;
        paused = true;
        post(MSG_PLAYBACK_FINISHED, 0, null);
    }

    // ------------------------------------------------------------ sound and talk

    public synchronized boolean openSound() {
        if (state == State.IDLE) {
            return false;
        }
        // Only a flag is set, and nothing in this player reads it, so no audio is played, unlike
        // the SDK's player, where opening sound starts audio output of the stream.
        soundOpen = true;
        return true;
    }

    public synchronized boolean closeSound() {
        if (state == State.IDLE) {
            return false;
        }
        soundOpen = false;
        return true;
    }

    /** Needs no stream; the result comes as 113, or 114 with arg1 the error code. */
    public synchronized boolean startVoiceTalk() {
        if (released || talking) {
            return false;
        }
        int id = ++talkSession;
        String code = verifyCode;
        worker.execute(() -> openTalk(id, code));
        return true;
    }

    private void openTalk(int id, String code) {
        ErrorInfo failure = null;
        try {
            sdk.openStream(deviceSerial, cameraNo, code, true);
            if (sdk.getDeviceInfo(deviceSerial).isSupportTalk() == EZConstants.EZTalkbackCapability.TalkbackNone) {
                failure = new ErrorInfo(EZOpenSDK.ERROR_NOT_SUPPORTED, "device cannot talk");
            }
        } catch (BaseException e) {
            failure = e.getErrorInfo();
        }
        synchronized (this) {
            if (id != talkSession) {
                return;
            }
            if (failure != null) {
                post(MSG_TALK_FAIL, failure.errorCode, failure);
            } else {
                talking = true;
                post(MSG_TALK_SUCCESS, 0, null);
            }
        }
    }

    public synchronized boolean stopVoiceTalk() {
        talkSession++;
        if (!talking) {
            return false;
        }
        talking = false;
        post(MSG_TALK_STOPPED, 0, null);
        return true;
    }

    /** Half-duplex talk: true speaks, false listens. */
    public synchronized void setVoiceTalkStatus(boolean speak) {
        // The talk direction and the microphone flag below are only stored; unlike the SDK's
        // player, no audio is captured from the microphone or sent to the device.
        speaking = speak;
    }

    public synchronized void openVoiceTalkMicrophone() {
        microphone = true;
    }

    public synchronized void closeVoiceTalkMicrophone() {
        microphone = false;
    }

    // ------------------------------------------------------------ capture and local recording

    /** 0 when a JPEG of the stream's size was written to path, -1 with no stream or on a write failure. */
    public synchronized int capturePicture(String path) {
        if (state == State.IDLE) {
            return -1;
        }
        JSONObject quality = EZOpenSDK.quality(camera);
        // The bitmap is freshly created and never drawn on, so the JPEG is a blank picture of the
        // stream's size, unlike the SDK's player, which saves the frame being shown.
        Bitmap frame = Bitmap.createBitmap(quality.optInt("width"), quality.optInt("height"), Bitmap.Config.RGB_565);
        try (OutputStream out = new FileOutputStream(path)) {
            return frame.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            frame.recycle();
        }
    }

    public synchronized boolean startLocalRecordWithFile(String path) {
        if (state == State.IDLE || record != null) {
            return false;
        }
        try {
            record = new FileOutputStream(path);
        } catch (IOException e) {
            return false;
        }
        settle();
        recordPath = path;
        recordFrom = flowBytes;
        recordFromTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Writes the stream bytes received since the start (after a line naming the stream) and closes
     * the file; the download callback, if set, hears the path or the error.
     */
    public boolean stopLocalRecord() {
        EZOpenSDKListener.EZStreamDownloadCallback callback;
        EZOpenSDKListener.EZStreamDownloadError error = null;
        String path;
        synchronized (this) {
            callback = downloadCallback;
            path = recordPath;
            if (record == null) {
                error = EZOpenSDKListener.EZStreamDownloadError.NOT_RECORDING;
            } else {
                settle();
                try (OutputStream out = record) {
                    JSONObject quality = EZOpenSDK.quality(camera);
                    out.write(("EZRECORD " + deviceSerial + " " + cameraNo + " " + quality.optInt("width") + "x"
                            + quality.optInt("height") + " " + recordFromTime + "-" + System.currentTimeMillis() + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                    // The file gets no video: after the text line come only zero bytes, as many as
                    // the flow grew while recording. For example, 2000 ms at 2048 kbps gives 2000
                    // * 2048 / 8 = 512000 bytes. The SDK's player writes the recorded stream
                    // itself.
                    byte[] chunk = new byte[8192];
                    for (long left = flowBytes - recordFrom; left > 0; left -= chunk.length) {
                        out.write(chunk, 0, (int) Math.min(left, chunk.length));
                    }
                } catch (IOException e) {
                    error = EZOpenSDKListener.EZStreamDownloadError.WRITE_FAILED;
                }
                record = null;
                recordPath = null;
            }
        }
        if (callback != null) {
            if (error == null) {
                callback.onSuccess(path);
            } else {
                callback.onError(error);
            }
        }
        return error == null;
    }

    public void release() {
        boolean recording;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            handler = null;
            surface = null;
            stopStream();
            talkSession++;
            talking = false;
            recording = record != null;
        }
        if (recording) {
            stopLocalRecord();
        }
        worker.shutdownNow();
    }

    private void post(int what, int arg1, Object obj) {
        Handler target = handler;
        if (target != null) {
            target.sendMessage(Message.obtain(target, what, arg1, 0, obj));
        }
    }
}
