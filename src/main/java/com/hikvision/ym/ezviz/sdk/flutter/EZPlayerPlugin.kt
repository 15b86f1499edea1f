/*
 * Connects a Flutter method channel to native players, one for each Flutter surface texture.
 * initPlayer creates the texture and an event channel named after its id, and it returns that id
 * at once. The player is created and put into players only when Dart starts listening on that
 * event channel. Every later call carries the texture id as "textureId" and is sent to the
 * matching player. Calls for an unknown id either do nothing and succeed, or answer with the
 * noPlayer error. release, or detaching from the engine, releases the players and drops them.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import androidx.collection.LongSparseArray
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Each Result is answered either synchronously or later from a player callback; the record,
 * stop-record and capture successes are posted to the UI thread first.
 */
class EZPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel

    /**
     * Kept so that initPlayer can reach the texture registry and messenger, and so the record and
     * capture paths can reach the application context. It is assigned before the handler is set,
     * so no call arrives while it is still uninitialized.
     */
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    /**
     * Keys are texture ids from entry.id(), which is a Long. Ids come from Dart as Int, so each
     * handler widens them with toLong() before looking them up.
     */
    private val players: LongSparseArray<EZRTPlayer> = LongSparseArray()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        binding = flutterPluginBinding
        // The Dart side must use this exact channel name, or its calls never reach this handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "hik:ym:flutter:ezviz@EZPlayer")
        channel.setMethodCallHandler(this)
    }

    /**
     * Every method name not listed below gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        logDebug("method: ${call.method},arguments: ${call.arguments}")
        when (call.method) {
            "startPlayback" -> {
                startPlayback(call, result)
            }

            "seekPlayback" -> {
                seekPlayback(call, result)
            }

            "setPlaybackRate" -> {
                setPlaybackRate(call, result)
            }

            "pausePlayback" -> {
                pausePlayback(call, result)
            }

            "resumePlayback" -> {
                resumePlayback(call, result)
            }

            "stopPlayback" -> {
                stopPlayback(call, result)
            }

            "startRecord" -> {
                startRecord(call, result)
            }

            "stopRecord" -> {
                stopRecord(call, result)
            }

            "capture" -> {
                captureInternal(call, result);
            }

            "startVoiceTalk" -> {
                startVoiceTalk(call, result)
            }

            "stopVoiceTalk" -> {
                stopVoiceTalk(call, result)
            }

            "setHalfDuplexTalkStatus" -> {
                setHalfDuplexTalkStatus(call, result)
            }

            "getOSDTime" -> {
                getOSDTime(call, result)
            }

            "initPlayer" -> {
                initPlayer(call, result)
            }

            "startRealPlay" -> {
                startRealPlay(call, result)
            }

            "stopRealPlay" -> {
                val textureId = requireArg<Int>(call, "textureId").toLong()
                val player = players[textureId]
                // A missing player is a silent no-op, and the call still reports success.
                player?.stopRealPlay()
                result.success(null)
            }

            "setAudioStatus" -> {
                val textureId = requireArg<Int>(call, "textureId").toLong()
                // An "argument" that is not a map throws ClassCastException; the Boolean cast on
                // the entry throws if the key is missing.
                val rawArgument = requireArg<Map<String, Any>>(call, "argument")
                val player = players[textureId]
                player?.setAudioStatus(rawArgument["open"] as Boolean)
                result.success(null)
            }

            "setMic" -> {
                val textureId = requireArg<Int>(call, "textureId").toLong()
                val rawArgument = requireArg<Map<String, Any>>(call, "argument")
                val player = players[textureId]
                player?.setMic(rawArgument["enable"] as Boolean)
                result.success(null)
            }

            "setVerifyCode" -> {
                val textureId = requireArg<Int>(call, "textureId").toLong()
                val verifyCode = requireArg<String>(call, "verifyCode")
                val player = players[textureId]
                // Only changes the stored code on an existing player; a missing player is ignored.
                player?.verifyCode = verifyCode
                result.success(null)
            }

            "release" -> {
                val textureId = requireArg<Int>(call, "textureId").toLong()
                // Releasing an unknown or already released id still succeeds, so calling release
                // twice does no harm. The player is released before it is removed from the map.
                val player = players[textureId] ?: return result.success(null)
                player.release()
                players.remove(textureId)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun seekPlayback(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val rawArgument = requireArg<Map<String, Any>>(call, "argument")
        // The offset arrives as a String and is parsed to Long; a non-numeric value throws
        // NumberFormatException.
        val offsetTime = (rawArgument["offsetTime"] as String).toLong()
        players[textureId]?.seekPlayback(offsetTime)
        result.success(null)
    }

    private fun startVoiceTalk(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        // Unlike pause or resume, voice talk reports an error when no player exists for the id.
        val player = players[textureId] ?: return result.noPlayer(textureId)
        // The Result is completed later, from whichever callback the player invokes.
        player.startVoiceTalk(onSuccess = {
            result.success(it)
        }, onError = {
            result.error("", it.message ?: "未知错误", null)
        })
    }

    private fun stopVoiceTalk(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val player = players[textureId] ?: return result.noPlayer(textureId)
        player.stopVoiceTalk(onSuccess = {
            result.success(it)
        }, onError = {
            result.error("", it.message ?: "未知错误", null)
        })
    }

    private fun setHalfDuplexTalkStatus(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val rawArgument = requireArg<Map<String, Any>>(call, "argument")
        // The Boolean is read before the player lookup, so a missing or non-Boolean "isTalking"
        // fails even when no player exists.
        val isTalking = rawArgument["isTalking"] as Boolean
        val player = players[textureId] ?: return result.noPlayer(textureId)
        player.setHalfDuplexTalkStatus(
            isTalking,
            onSuccess = {
                result.success(null)
            },
            onError = {
                result.error("", it.message ?: "未知错误", null)
            })
    }

    private fun resumePlayback(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val player = players[textureId]
        player?.resumePlayback()
        result.success(null)
    }

    private fun pausePlayback(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val player = players[textureId]
        player?.pausePlayback()
        result.success(null)
    }

    private fun setPlaybackRate(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val rawArgument = requireArg<Map<String, Any>>(call, "argument")
        // "rate" is an Int code that toEZPlaybackRate maps to a playback rate; "mode" is passed
        // through unchanged.
        val playbackRate = (rawArgument["rate"] as Int).toEZPlaybackRate()
        val mode = rawArgument["mode"] as Int
        val player = players[textureId]
        // Replies false when no player exists, and otherwise with whatever setPlaybackRate
        // returns.
        val isSet = player?.setPlaybackRate(playbackRate, mode) ?: false
        result.success(isSet)
    }

    private fun stopPlayback(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val player = players[textureId]
        player?.stopPlayback()
        result.success(null)
    }

    private fun getOSDTime(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val player = players[textureId]
        // Replies null when no player exists for the id.
        val osdTime = player?.getOSDTime()
        result.success(osdTime)
    }

    private fun initPlayer(call: MethodCall, result: MethodChannel.Result) {
        val deviceSerial = requireArg<String>(call, "deviceSerial")
        val channelNo = requireArg<Int>(call, "channelNo")
        val verifyCode = safeArg<String>(call, "verifyCode")
        // The id of this texture entry becomes the players key, the event channel suffix and the
        // value returned to Dart.
        val entry = binding.textureRegistry.createSurfaceTexture()
        // Each texture gets its own event channel, so events from different players stay separate.
        val eventChannel = EventChannel(binding.binaryMessenger, "hik.ym.flutter:player@${entry.id()}")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // The player is registered once the Dart side starts listening to its event channel.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // The "initialized" event is sent first, and the player is registered in the same
                // handler call, before any later method call is handled.
                events.success(mapOf("event" to "initialized"))
                players.put(entry.id(), EZRTPlayer(deviceSerial, channelNo, verifyCode, entry, events))
            }

            override fun onCancel(arguments: Any?) {
                logDebug("cancel event channel: ${entry.id()}")
                // Cancelling only detaches the stream handler; the player stays in players until
                // "release" or engine detach.
                eventChannel.setStreamHandler(null)
            }

        })
        // The id is returned before any player exists, so calls made before Dart listens find no
        // player.
        result.success(entry.id())
    }

    private fun startRecord(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        try {
            // The record file is obtained before the player lookup; if getRecordFile throws, the
            // catch below turns it into an error reply.
            val recordFile = getRecordFile(binding.applicationContext);
            val player = players[textureId] ?: return result.noPlayer(textureId)
            player.startRecord(recordFile, {
                // Success is posted to the UI thread because a Flutter Result must be completed on
                // the platform thread, and the callback may run elsewhere.
                runOnUIThread {
                    result.success(null)
                }
            }, {
                result.error("", it.message ?: "未知错误", null)
            })
        } catch (e: Exception) {
            // Catches only exceptions thrown synchronously here; failures reported later arrive
            // through the onError callback.
            result.error("", e.message ?: "未知错误", null)
        }
    }

    private fun stopRecord(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        try {
            val player = players[textureId] ?: return result.noPlayer(textureId)
            player.stopRecord({
                runOnUIThread {
                    // Replies with whatever value the player hands to its success callback.
                    result.success(it)
                }
            }, {
                result.error("", it.message ?: "未知错误", null)
            })
        } catch (e: Exception) {
            result.error("", e.message ?: "未知错误", null)
        }
    }

    private fun captureInternal(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        try {
            // The file is created before the player lookup, so a missing player still leaves the
            // file obtained here.
            val captureFile = getCaptureFile(binding.applicationContext)
            val player = players[textureId] ?: return result.noPlayer(textureId)
            player.capture(captureFile, {
                runOnUIThread {
                    // Replies with the absolute path of the same file that was handed to capture.
                    result.success(captureFile.absolutePath)
                }
            }, {
                result.error("", it.message ?: "capture error", null)
            })
        } catch (e: Exception) {
            result.error("", e.message ?: "capture error", null)
        }
    }

    /** The answer to a call for a texture id that has no player (none yet, or released). */
    private fun MethodChannel.Result.noPlayer(textureId: Long) =
        error("", "no player for texture $textureId", null)

    private fun releaseAllPlay() {
        // Iterates by index with valueAt, because LongSparseArray has no plain value iterator, and
        // clears the map only after every player is released.
        for (i in 0 until players.size()) {
            players.valueAt(i).release()
        }
        players.clear()
        logDebug("release all player")
    }

    private fun startRealPlay(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val player = players[textureId]
        // startRealPlay returns an exception on failure or null on success. A missing player also
        // yields null, so it reports success.
        val e = player?.startRealPlay()
        if (e != null) {
            result.error("", e.message ?: "startRealPlay error", null)
        } else {
            result.success(null)
        }
    }

    private fun startPlayback(call: MethodCall, result: MethodChannel.Result) {
        val textureId = requireArg<Int>(call, "textureId").toLong()
        val recordFileJson = requireArg<Map<String, Any>>(call, "argument")
        // The Dart map describing the recording is converted with toEZRecordFile before it reaches
        // the player.
        val recordFile = recordFileJson.toEZRecordFile()
        val player = players[textureId]
        // Uses the same failure convention as startRealPlay: a returned exception becomes an error
        // reply, and null becomes success.
        val e = player?.startPlayback(recordFile)
        if (e != null) {
            result.error("", e.message ?: "startRealPlay error", null)
        } else {
            result.success(null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared before the players are released, so no new call can reach a
        // player that is being torn down.
        channel.setMethodCallHandler(null)
        releaseAllPlay()
    }
}
