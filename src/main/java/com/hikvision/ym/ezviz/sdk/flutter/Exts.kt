/*
 * Converts between Flutter method-call data and EZVIZ SDK types: it reads call arguments leniently
 * or strictly, maps integer codes to SDK enums, turns SDK error info into a map, and builds
 * record-file objects from an argument map. Strict reads report every failure as
 * MethodCallArgumentException. Enum and record conversions throw IllegalArgumentException for
 * unknown codes.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import com.videogo.errorlayer.ErrorInfo
import com.videogo.openapi.EZConstants
import com.videogo.openapi.bean.EZCloudRecordFile
import com.videogo.openapi.bean.EZDeviceRecordFile
import io.flutter.plugin.common.MethodCall
import java.util.Calendar

/**
 * Gives SDK errors a fixed map shape with the keys "errorCode" and "desc".
 */
internal fun ErrorInfo.toMap(): Map<String, Any?> {
    return mapOf(
        "errorCode" to errorCode,
        "desc" to description
    )
}

/**
 * Returns null in three cases: the key is absent, the value is null, or reading it throws. The
 * cast to T is unchecked, so a wrong type may only fail later at the caller.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> MethodCall.safeArg(key: String): T? {
    if (hasArgument(key)) {
        return try {
            argument(key)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    return null
}

/**
 * Throws when the key is absent, when its value is null, or when reading it fails. The null-value
 * exception is thrown inside the try, so the catch rethrows it as a new
 * MethodCallArgumentException with the first one as its cause.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> MethodCall.requireArg(key: String): T {
    if (hasArgument(key)) {
        return try {
            argument<T>(key)
                ?: throw MethodCallArgumentException("no value for key $key")
        } catch (e: Exception) {
            e.printStackTrace()
            throw MethodCallArgumentException("no value for key $key", e)
        }
    }
    throw MethodCallArgumentException("no value for key $key")
}

/**
 * The JvmName gives these plain-function forms their own JVM names, since they would otherwise
 * share the static signature of the extension functions.
 */
@JvmName("requireArgOf") internal fun <T> requireArg(call: MethodCall, key: String): T = call.requireArg(key)

@JvmName("safeArgOf") internal fun <T> safeArg(call: MethodCall, key: String): T? = call.safeArg(key)

/**
 * Codes 0–5 map to left, right, up, down, zoom in and zoom out, and any other code throws.
 */
internal fun Int.toEZPTZCommand(): EZConstants.EZPTZCommand {
    return when (this) {
        0 -> EZConstants.EZPTZCommand.EZPTZCommandLeft
        1 -> EZConstants.EZPTZCommand.EZPTZCommandRight
        2 -> EZConstants.EZPTZCommand.EZPTZCommandUp
        3 -> EZConstants.EZPTZCommand.EZPTZCommandDown
        4 -> EZConstants.EZPTZCommand.EZPTZCommandZoomIn
        5 -> EZConstants.EZPTZCommand.EZPTZCommandZoomOut
        else -> throw IllegalArgumentException("invalid value: $this for EZConstants.EZPTZCommand")
    }
}

/**
 * Codes 0–9 follow the order from EZ_PLAYBACK_RATE_16_1 to EZ_PLAYBACK_RATE_32, so 4 gives
 * EZ_PLAYBACK_RATE_1.
 */
internal fun Int.toEZPlaybackRate(): EZConstants.EZPlaybackRate {
    return when (this) {
        0 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16_1
        1 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8_1
        2 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4_1
        3 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2_1
        4 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_1
        5 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_2
        6 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_4
        7 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_8
        8 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_16
        9 -> EZConstants.EZPlaybackRate.EZ_PLAYBACK_RATE_32
        else -> throw IllegalArgumentException("invalid value: $this for EZConstants.EZPlaybackRate")
    }
}

internal fun Int.toEZPTZAction(): EZConstants.EZPTZAction {
    return when (this) {
        0 -> EZConstants.EZPTZAction.EZPTZActionSTART
        1 -> EZConstants.EZPTZAction.EZPTZActionSTOP
        else -> throw IllegalArgumentException("invalid value: $this for EZConstants.EZPTZAction")
    }
}

/**
 * A fileType of 1 builds a cloud file and 0 builds a device file. Times arrive as millisecond
 * strings, so "1000" becomes a Calendar set to 1000 ms. A missing key or a wrong value type fails
 * its cast and throws. The return type is Any, so callers must check which type they got.
 */
internal fun Map<String, Any>.toEZRecordFile(): Any {
    return when (this["fileType"] as Int) {
        1 -> {
            EZCloudRecordFile().apply {
                startTime = Calendar.getInstance().apply {
                    timeInMillis = (this@toEZRecordFile["startTime"] as String).toLong()
                }
                stopTime = Calendar.getInstance().apply {
                    timeInMillis = (this@toEZRecordFile["stopTime"] as String).toLong()
                }
                fileId = this@toEZRecordFile["fileId"] as String
                // The map's "checksum" value is stored in the encryption field.
                encryption = this@toEZRecordFile["checksum"] as String
                setDownloadPath(this@toEZRecordFile["downloadPath"] as String)
                setVideoType(this@toEZRecordFile["videoType"] as Int)
                iStorageVersion = this@toEZRecordFile["storageVersion"] as Int
            }
        }
        0 -> {
            EZDeviceRecordFile().apply {
                startTime = Calendar.getInstance().apply {
                    timeInMillis = (this@toEZRecordFile["startTime"] as String).toLong()
                }
                stopTime = Calendar.getInstance().apply {
                    timeInMillis = (this@toEZRecordFile["stopTime"] as String).toLong()
                }
            }
        }
        else -> throw IllegalArgumentException("invalid file: $this")
    }
}
