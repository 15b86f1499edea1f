/*
 * Exposes the EZOpenSDK to Dart over one method channel: onAttachedToEngine keeps the binding and
 * registers this object as handler, and onMethodCall sends each method name to an SDK call.
 * Version, init and release answer inline on the calling thread, while PTZ, video level, device
 * info and record searches run as tasks on one background executor and hand their reply to
 * runOnUIThread. SDK failures arrive as BaseException and are answered through result.success with
 * an error map, not result.error, so Dart must inspect the payload; only a false boolean from
 * setVideoLevel or controlPTZ becomes result.error.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import android.app.Application
import com.videogo.exception.BaseException
import com.videogo.openapi.EZOpenSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Calendar
import java.util.concurrent.Executors

class EZOpenSDKPlugin : FlutterPlugin, MethodCallHandler {

    // Single background thread for blocking SDK calls
    private val executor by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Both lateinit fields are set in onAttachedToEngine; reading either earlier throws
     * UninitializedPropertyAccessException, so initLib and detach depend on attach having run.
     */
    private lateinit var channel: MethodChannel
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        // The channel name must match the Dart side exactly, or Dart calls find no handler and
        // fail with MissingPluginException.
        channel = MethodChannel(
            binding.binaryMessenger, "hik:ym:flutter:ezviz@EZOpenSDK"
        )
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every call is logged with its raw arguments before dispatch, including initLib's appKey
        // and accessToken.
        logDebug("method: ${call.method},arguments: ${call.arguments}")
        when (call.method) {
            "getVersion" -> result.success(EZOpenSDK.getVersion())
            "initLib" -> {
                // initSDK needs an Application, so the context is cast; any other context type
                // would throw ClassCastException.
                initSDK(binding.applicationContext as Application, call, result)
            }
            "release" -> {
                // finiLib runs synchronously here and success is sent without checking anything
                // from it.
                EZOpenSDK.finiLib()
                result.success(null)
            }
            "controlPTZ" -> controlPTZ(call, result)
            "setVideoLevel" -> setVideoLevel(call, result)
            "getDeviceInfo" -> getDeviceInfo(call, result)
            "searchRecordFileFromCloud" -> searchRecordFileFromCloud(call, result)
            "searchRecordFileFromDevice" -> searchRecordFileFromDevice(call, result)
            else -> {
                // Names not listed above reach Dart as MissingPluginException.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; the executor and the SDK state stay as they are.
        channel.setMethodCallHandler(null)
    }

    private fun setVideoLevel(call: MethodCall, result: Result) {
        // Unlike the record searches, arguments are read inside the task, so any exception while
        // reading them happens on the executor thread, outside the try.
        executor.submit {
            val deviceSerial = call.requireArg<String>("deviceSerial")
            // Read as Number and then toInt, because the standard codec delivers a Dart int as
            // Integer or Long depending on its size.
            val cameraNo = call.requireArg<Number>("cameraNo").toInt()
            val videoLevel = call.requireArg<Number>("videoLevel").toInt()
            try {
                val isSet =
                    EZOpenSDK.getInstance().setVideoLevel(deviceSerial, cameraNo, videoLevel)
                // A false return becomes result.error, while a BaseException becomes success
                // carrying the error map, so Dart gets null on success and a map on an SDK error.
                runOnUIThread { if (isSet) result.success(null) else result.error("", "setVideoLevel failed", null) }
            } catch (e: BaseException) {
                runOnUIThread { result.success(e.errorInfo.toMap()) }
            }
        }
    }

    private fun controlPTZ(call: MethodCall, result: Result) {
        executor.submit {
            val deviceSerial = call.requireArg<String>("deviceSerial")
            val cameraNo = call.requireArg<Number>("cameraNo").toInt()
            // The raw command and action ints pass through toEZPTZCommand and toEZPTZAction before
            // reaching the SDK.
            val ptzCommand = call.requireArg<Number>("command").toInt().toEZPTZCommand()
            val ptzAction = call.requireArg<Number>("action").toInt().toEZPTZAction()
            val speed = call.requireArg<Number>("speed").toInt()
            try {
                val isControlled = EZOpenSDK.getInstance()
                    .controlPTZ(deviceSerial, cameraNo, ptzCommand, ptzAction, speed)
                // Same reply rules as setVideoLevel: false gives result.error, a BaseException
                // gives success with the error map.
                runOnUIThread { if (isControlled) result.success(null) else result.error("", "controlPTZ failed", null) }
            } catch (e: BaseException) {
                runOnUIThread { result.success(e.errorInfo.toMap()) }
            }
        }
    }

    /**
     * Arguments are parsed before submitting; startTime and endTime arrive as decimal strings of
     * epoch milliseconds, and a non-numeric one throws NumberFormatException on the calling thread
     * before any task is queued.
     */
    private fun searchRecordFileFromCloud(call: MethodCall, result: Result) {
        val deviceSerial = call.requireArg<String>("deviceSerial")
        val channelNo = call.requireArg<Number>("cameraNo").toInt()
        val startTime = call.requireArg<String>("startTime").toLong()
        val endTime = call.requireArg<String>("endTime").toLong()
        executor.submit {
            try {
                val instance = EZOpenSDK.getInstance()
                // Each bound becomes a fresh Calendar set by timeInMillis, for example "60000"
                // gives an instant 60 000 ms after the epoch; the default time zone of getInstance
                // does not change that instant.
                val fileList = instance.searchRecordFileFromCloud(deviceSerial, channelNo, Calendar.getInstance().apply {
                    timeInMillis = startTime
                }, Calendar.getInstance().apply {
                    timeInMillis = endTime
                })
                runOnUIThread {
                    // Reply shape is isError false plus a body list of flat maps; the times go
                    // back as Long milliseconds, so Dart receives numbers although it sent
                    // strings, and the SDK's encryption field appears under "checksum".
                    result.success(
                        mapOf(
                            "isError" to false,
                            "body" to fileList.map {
                                mapOf(
                                    "cover" to it.coverPic,
                                    "downloadPath" to it.downloadPath,
                                    "checksum" to it.encryption,
                                    "fileId" to it.fileId,
                                    "videoType" to it.videoType,
                                    "storageVersion" to it.iStorageVersion,
                                    "startTime" to it.startTime.timeInMillis,
                                    "stopTime" to it.stopTime.timeInMillis,
                                )
                            }
                        )
                    )
                }
            } catch (e: BaseException) {
                // Errors also use success, with isError true and the SDK error map as body, so
                // Dart tells outcomes apart only by that flag.
                runOnUIThread {
                    result.success(
                        mapOf(
                            "isError" to true, "body" to e.errorInfo.toMap()
                        )
                    )
                }
            }
        }
    }

    /**
     * Parses and converts the time range the same way as the cloud search; only the SDK call and
     * the fields of each file differ.
     */
    private fun searchRecordFileFromDevice(call: MethodCall, result: Result) {
        val deviceSerial = call.requireArg<String>("deviceSerial")
        val channelNo = call.requireArg<Number>("cameraNo").toInt()
        val startTime = call.requireArg<String>("startTime").toLong()
        val endTime = call.requireArg<String>("endTime").toLong()
        executor.submit {
            try {
                val instance = EZOpenSDK.getInstance()
                val fileList = instance.searchRecordFileFromDevice(
                    deviceSerial, channelNo, Calendar.getInstance().apply {
                        timeInMillis = startTime
                    }, Calendar.getInstance().apply {
                        timeInMillis = endTime
                    }
                )
                runOnUIThread {
                    result.success(
                        mapOf(
                            "isError" to false,
                            "body" to fileList.map {
                                // Device-side files carry fewer fields than cloud ones: type, the
                                // two bounds as epoch milliseconds, and cameraType.
                                mapOf(
                                    "type" to it.type,
                                    "startTime" to it.startTime.timeInMillis,
                                    "stopTime" to it.stopTime.timeInMillis,
                                    "cameraType" to it.cameraType,
                                )
                            }
                        )
                    )
                }
            } catch (e: BaseException) {
                runOnUIThread {
                    result.success(
                        mapOf(
                            "isError" to true, "body" to e.errorInfo.toMap()
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds one nested map: device capability flags and properties, plus a list with one entry
     * per camera.
     */
    private fun getDeviceInfo(call: MethodCall, result: Result) {
        executor.submit {
            try {
                val deviceSerial = call.requireArg<String>("deviceSerial")
                val deviceInfo =
                    EZOpenSDK.getInstance().getDeviceInfo(deviceSerial)
                // Safe calls pass nulls through: a null cameraInfoList yields null for
                // "cameraInfoList" rather than an empty list, and a missing videoLevel or
                // videoQualityInfos yields null for that key.
                val cameraInfos = deviceInfo?.cameraInfoList?.map {
                    val videoLevelInfo = it.videoLevel
                    val videoQualityInfos = it.videoQualityInfos
                    mapOf(
                        "deviceSerial" to it.deviceSerial,
                        "videoLevel" to videoLevelInfo?.videoLevel,
                        "isShared" to it.isShared,
                        "cameraCover" to it.cameraCover,
                        "cameraNo" to it.cameraNo,
                        "cameraName" to it.cameraName,
                        "permission" to it.permission,
                        "videoQualityInfos" to videoQualityInfos?.map {
                            mapOf(
                                "streamType" to it.streamType,
                                "videoLevel" to it.videoLevel,
                                "videoQualityName" to it.videoQualityName,
                            )
                        },
                    )
                }
                // isEncrypt is true only when the SDK value equals 1, so 0 or 2 both give false;
                // talkCapability is the capability read from the isSupportTalk() result.
                runOnUIThread {
                    result.success(
                        mapOf(
                            "isError" to false,
                            "body" to mapOf(
                                "isSupportAudioOnOff" to deviceInfo.isSupportAudioOnOff(),
                                "isSupportDefence" to deviceInfo.isSupportDefence(),
                                "isSupportDefencePlan" to deviceInfo.isSupportDefencePlan(),
                                "isSupportMirrorCenter" to deviceInfo.isSupportMirrorCenter(),
                                "isSupportPTZ" to deviceInfo.isSupportPTZ(),
                                "isSupportSoundWave" to deviceInfo.isSupportSoundWave(),
                                "isSupportUpgrade" to deviceInfo.isSupportUpgrade(),
                                "isSupportZoom" to deviceInfo.isSupportZoom(),
                                "isEncrypt" to (deviceInfo.isEncrypt == 1),
                                "talkCapability" to deviceInfo.isSupportTalk().capability,
                                "deviceVersion" to deviceInfo.deviceVersion,
                                "defence" to deviceInfo.defence,
                                "deviceType" to deviceInfo.deviceType,
                                "detectorNum" to deviceInfo.detectorNum,
                                "cameraNum" to deviceInfo.cameraNum,
                                "category" to deviceInfo.category,
                                "cameraInfoList" to cameraInfos,
                            )
                        )
                    )
                }
            } catch (e: BaseException) {
                // Same error shape as the record searches: success with isError true and the SDK
                // error map as body.
                runOnUIThread {
                    result.success(
                        mapOf(
                            "isError" to true, "body" to e.errorInfo.toMap()
                        )
                    )
                }
            }

        }
    }
}
