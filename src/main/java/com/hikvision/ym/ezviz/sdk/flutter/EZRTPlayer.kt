/*
 * Wraps one EZ SDK player per device channel for a Flutter plugin. It renders video into a Flutter
 * texture, turns player Handler messages into event maps on an EventChannel sink, and exposes live
 * play, playback, recording, capture and voice talk. All operations act on the single
 * mCurrentPlayer field: starting live play or playback releases the previous player first, and the
 * stop methods clear the field. Capture and record work runs on a single-thread executor and
 * reports back through runOnUIThread. voiceTalkState is written from the main-looper handler and
 * from runOnUIThread callbacks, and it filters talk failure messages. release() must be the last
 * call, since it frees the texture and shuts the executor down.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.videogo.errorlayer.ErrorInfo
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EZOpenSDKListener
import com.videogo.openapi.EZPlayer
import com.videogo.openapi.bean.EZCloudRecordFile
import com.videogo.openapi.bean.EZDeviceRecordFile

import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

import java.io.File
import java.util.Calendar
import java.util.concurrent.Executors

import kotlin.concurrent.thread

class EZRTPlayer(
    private val deviceSerial: String,
    private val channelNo: Int,
    var verifyCode: String?,
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    private val sink: EventChannel.EventSink
) {

    /**
     * A single worker thread, so capture, start-record and stop-record tasks run one at a time in
     * the order they are submitted. It is created on first use and shut down by release().
     */
    private val executor by lazy { Executors.newSingleThreadExecutor() }
    /**
     * The only player this object drives, and null when nothing is active. newPlayer overwrites it
     * without releasing the old player, so callers release first or check for null.
     */
    private var mCurrentPlayer: EZPlayer? = null

    /**
     * Voice talk state codes that are compared against voiceTalkState. The talk failure filter
     * relies on these values staying distinct.
     */
    var VOICE_TALK_FAILED = 0
    var VOICE_TALK_LOADING = 1
    var VOICE_TALK_TALKING = 2
    var VOICE_TALK_STOPPING = 3
    var VOICE_TALK_STOPPED = 4

    /**
     * Starts at VOICE_TALK_FAILED, so a talk failure message that arrives before any talk has
     * started is ignored.
     */
    private var voiceTalkState = VOICE_TALK_FAILED

    /**
     * Creates a player for this serial and channel and makes it current. hasSurface binds the
     * player to the Flutter texture, which voice-only talk skips. hasHandler routes the player's
     * messages to the sink.
     */
    fun newPlayer(hasSurface: Boolean, hasHandler: Boolean): EZPlayer {
        val player = EZOpenSDK.getInstance().createPlayer(deviceSerial, channelNo)
        mCurrentPlayer = player
        if (!verifyCode.isNullOrEmpty()) {
            player.setPlayVerifyCode(verifyCode)
        }
        if (hasSurface) {
            player.setSurfaceEx(textureEntry.surfaceTexture())
        }
        if (hasHandler) {
            // Forwards player messages to the Flutter event sink
            player.setHandler(object : Handler(Looper.getMainLooper()) {
                // The handler is built on the main looper, so every sink call and voiceTalkState
                // write made here runs on that thread.
                override fun handleMessage(msg: Message) {
                    when (msg.what) {
                        // play success
                        102 -> {
                            sink.success(mapOf("event" to "onPlaySuccess"))
                        }
                        // play failed
                        103 -> {
                            if (msg.obj is ErrorInfo) {
                                val errorInfo = msg.obj as ErrorInfo
                                logDebug("play error: $errorInfo")
                                sink.success(mapOf("event" to "onPlayError", "error" to errorInfo.toMap()))
                            }
                        }
                        // video size changed, body is "width:height"
                        EZConstants.MSG_VIDEO_SIZE_CHANGED -> {
                            // For example, "1280:720" splits to w = 1280 and h = 720. The texture
                            // buffer is resized before Flutter is told about the new size.
                            val sizeText = msg.obj as String
                            val dimensions = sizeText.split(":").map { it.toInt() }
                            val w = dimensions[0]
                            val h = dimensions[1]
                            logDebug("width = $w,height = $h")
                            textureEntry.surfaceTexture().setDefaultBufferSize(w, h)
                            sink.success(mapOf("event" to "onSizeChanged", "width" to w, "height" to h))
                        }
                        // voice talk started
                        113 -> {
                            voiceTalkState = VOICE_TALK_TALKING
                            sink.success(mapOf("event" to "onTalkSuccess"))
                        }
                        // voice talk failed
                        114 -> {
                            // A failure is only reported while the state is LOADING or TALKING. A
                            // failure after stopVoiceTalk (STOPPING), or a second one after
                            // FAILED, is dropped, so Flutter gets at most one onTalkFailed until
                            // talk is started or reported as talking again.
                            if (msg.obj is ErrorInfo
                                && voiceTalkState != VOICE_TALK_FAILED
                                && voiceTalkState != VOICE_TALK_STOPPING
                                && voiceTalkState != VOICE_TALK_STOPPED
                            ) {
                                voiceTalkState = VOICE_TALK_FAILED
                                val errorInfo = msg.obj as ErrorInfo
                                logDebug("talk error: $errorInfo")
                                sink.success(mapOf("event" to "onTalkFailed", "error" to errorInfo.toMap()))
                            }
                        }
                        // voice talk stopped
                        115 -> {
                            voiceTalkState = VOICE_TALK_STOPPED
                            sink.success(mapOf("event" to "onTalkStop"))
                        }
                        else -> {
                            // Other codes reach Flutter as onUnknown with only the numeric code.
                            // The body object is logged by its class name only.
                            logDebug("unhandled message: code:${msg.what}, body: ${msg.obj?.javaClass?.name}")
                            sink.success(mapOf("event" to "onUnknown", "body" to mapOf("code" to msg.what)))
                        }
                    }
                }
            })
        }
        return player
    }

    /**
     * Returns null on success or the thrown exception on failure. On failure the new player is
     * released as well, which leaves mCurrentPlayer null.
     */
    fun startRealPlay(): Throwable? {
        releasePlayer()
        val player = newPlayer(true, true)
        return try {
            player.startRealPlay()
            null
        } catch (e: Exception) {
            releasePlayer()
            e
        }
    }

    /**
     * file is typed Any so device and cloud record files share one call. The smart cast picks the
     * matching SDK overload.
     */
    fun startPlayback(file: Any): Throwable? {
        releasePlayer()
        val player = newPlayer(true, true)
        return try {
            when (file) {
                is EZDeviceRecordFile -> {
                    player.startPlayback(file)
                }
                is EZCloudRecordFile -> {
                    player.startPlayback(file)
                }
            }
            null
        } catch (e: Exception) {
            releasePlayer()
            e
        }
    }

    fun stopRealPlay() {
        // Stop and release the player on a background thread; the field is cleared here, so a
        // player started right after is not touched by that thread.
        val player = mCurrentPlayer
        mCurrentPlayer = null
        thread {
            player?.apply {
                setHandler(null)
                setSurfaceEx(null)
                stopRealPlay()
                release()
            }
        }
    }

    /**
     * Does nothing when no player is current.
     */
    fun setAudioStatus(open: Boolean) {
        mCurrentPlayer?.apply {
            if (open) {
                openSound()
            } else {
                closeSound()
            }
        }
    }

    fun setMic(enable: Boolean) {
        if (enable) {
            mCurrentPlayer?.openVoiceTalkMicrophone()
        } else {
            mCurrentPlayer?.closeVoiceTalkMicrophone()
        }
    }

    /**
     * Calls both stopRealPlay and stopPlayback, so a player in either mode is stopped. Unlike
     * stopRealPlay(), this runs synchronously on the calling thread and leaves the surface
     * attached.
     */
    private fun releasePlayer() {
        mCurrentPlayer?.apply {
            setHandler(null)
            stopRealPlay()
            stopPlayback()
            release()
        }
        mCurrentPlayer = null
    }

    /**
     * Final teardown. Afterwards the texture entry is released, and the executor rejects any
     * further capture and record tasks.
     */
    fun release() {
        releasePlayer()
        textureEntry.release()
        executor.shutdown()
    }

    fun capture(dst: File, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        // With no current player, onError is called. The same holds for recording, talk status and
        // stopping talk.
        mCurrentPlayer?.also { player ->
            executor.submit {
                try {
                    val ret = player.capturePicture(dst.absolutePath)
                    // capturePicture signals success with 0. Any other value is placed in the
                    // exception message.
                    if (ret == 0) {
                        runOnUIThread(onSuccess)
                    } else {
                        runOnUIThread { onError(IllegalStateException("capture error,ez code: $ret")) }
                    }
                } catch (e: Exception) {
                    runOnUIThread { onError(e) }
                }
            }
        } ?: onError(IllegalStateException("no player"))
    }

    fun startRecord(dst: File, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        mCurrentPlayer?.also { player ->
            executor.submit {
                try {
                    // startLocalRecordWithFile reports success as a Boolean rather than a numeric
                    // code.
                    if (player.startLocalRecordWithFile(dst.absolutePath)) {
                        runOnUIThread(onSuccess)
                    } else {
                        runOnUIThread { onError(IllegalStateException("record error,call startLocalRecordWithFile failed")) }
                    }
                } catch (e: Exception) {
                    runOnUIThread { onError(e) }
                }
            }
        } ?: onError(IllegalStateException("no player"))
    }

    fun stopRecord(onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        mCurrentPlayer?.also { player ->
            executor.submit {
                // The saved file path comes through this callback, not from stopLocalRecord, so
                // the callback is registered before stopping. It is removed after the first
                // success.
                player.setStreamDownloadCallback(object : EZOpenSDKListener.EZStreamDownloadCallback {
                    override fun onSuccess(filepath: String) {
                        player.setStreamDownloadCallback(null)
                        runOnUIThread {
                            onSuccess(filepath)
                        }
                    }

                    override fun onError(code: EZOpenSDKListener.EZStreamDownloadError) {
                        runOnUIThread { onError(IllegalStateException("record error,call stopLocalRecord failed，$code")) }
                    }
                })
                player.stopLocalRecord()
            }
        } ?: onError(IllegalStateException("no player"))
    }

    /**
     * Unlike capture and record, setVoiceTalkStatus runs on the caller's thread, and speak is
     * passed straight through to it.
     */
    fun setHalfDuplexTalkStatus(speak: Boolean, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        mCurrentPlayer?.also { player ->
            try {
                player.setVoiceTalkStatus(speak)
                runOnUIThread { onSuccess() }
            } catch (e: Exception) {
                runOnUIThread { onError(e) }
            }
        } ?: onError(IllegalStateException("no player"))
    }

    /**
     * Reuses the current player for talk if one exists. Otherwise it creates a player with a
     * handler but no surface, and that player becomes current. The state moves to LOADING before
     * startVoiceTalk is called, so a following 114 failure message is forwarded rather than
     * dropped.
     */
    fun startVoiceTalk(onSuccess: (Boolean) -> Unit, onError: (Throwable) -> Unit) {
        val player = mCurrentPlayer
        if (null == player) {
            val newPlayer = newPlayer(false, true)
            try {
                runOnUIThread {
                    voiceTalkState = VOICE_TALK_LOADING
                    onSuccess(newPlayer.startVoiceTalk())
                }
            } catch (e: Exception) {
                runOnUIThread {
                    voiceTalkState = VOICE_TALK_STOPPED
                    onError(e)
                }
            }
        } else {
            try {
                runOnUIThread {
                    voiceTalkState = VOICE_TALK_LOADING
                    onSuccess(player.startVoiceTalk())
                }
            } catch (e: Exception) {
                runOnUIThread {
                    voiceTalkState = VOICE_TALK_STOPPED
                    onError(e)
                }
            }
        }
    }

    /**
     * Sets the state to STOPPING before stopping, so any 114 failure message that arrives
     * afterwards is dropped. A later 115 message moves the state to STOPPED.
     */
    fun stopVoiceTalk(onSuccess: (Boolean) -> Unit, onError: (Throwable) -> Unit) {
        mCurrentPlayer?.also { player ->
            try {
                runOnUIThread {
                    voiceTalkState = VOICE_TALK_STOPPING
                    onSuccess(player.stopVoiceTalk())
                }
            } catch (e: Exception) {
                runOnUIThread {
                    voiceTalkState = VOICE_TALK_STOPPING
                    onError(e)
                }
            }
        } ?: onError(IllegalStateException("no player"))
    }

    /**
     * offsetTime becomes the Calendar's epoch milliseconds, so it is treated as an absolute
     * instant and not as a delta from the start of the record.
     */
    fun seekPlayback(offsetTime: Long) {
        mCurrentPlayer?.apply {
            seekPlayback(Calendar.getInstance().apply { this.timeInMillis = offsetTime })
        }
    }

    /**
     * Synchronous stop for playback. Unlike releasePlayer(), it also detaches the surface, and
     * unlike stopRealPlay(), it runs on the calling thread.
     */
    fun stopPlayback() {
        mCurrentPlayer?.apply {
            setHandler(null)
            setSurfaceEx(null)
            stopPlayback()
            release()
        }
        mCurrentPlayer = null
    }

    /**
     * Returns -1 when there is no player or the player has no OSD time.
     */
    fun getOSDTime(): Long {
        return mCurrentPlayer?.osdTime?.timeInMillis ?: -1
    }

    /**
     * Returns false when no player is current; otherwise it returns the SDK result.
     */
    fun setPlaybackRate(rate: EZConstants.EZPlaybackRate, mode: Int): Boolean {
        return mCurrentPlayer?.setPlaybackRate(rate, mode) ?: false
    }

    /**
     * Resume and pause are both no-ops when no player is current.
     */
    fun resumePlayback() {
        mCurrentPlayer?.resumePlayback()
    }

    fun pausePlayback() {
        mCurrentPlayer?.pausePlayback()
    }

}
