/*
 * Creates timestamped paths for captures (.jpg) and recordings (.mp4) in named subfolders of the
 * app's external files directory, and makes the folders when they are missing.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Throws IllegalStateException when no external files directory is available, and IOException when
 * a directory cannot be created.
 */
@Throws(IOException::class)
internal fun getMediaDir(context: Context, dirName: String): File {
    val mediaDir = context.getExternalFilesDir(null)
        ?: throw IllegalStateException("SD卡异常")
    if (!mediaDir.exists()) {
        if (!mediaDir.mkdirs()) {
            throw IOException("SD卡异常")
        }
    }
    val targetDir = File(mediaDir, dirName)
    if (!targetDir.exists()) {
        if (!targetDir.mkdirs()) {
            throw IOException("SD卡异常")
        }
    }
    return targetDir
}

@Throws(IOException::class)
internal fun getCaptureFile(context: Context): File {
    val mediaDir = getMediaDir(context, "ez_flutter_capture")
    // The name is the current time in milliseconds, so two calls within the same millisecond
    // return the same path.
    return File(mediaDir, "${System.currentTimeMillis()}.jpg")
}

@Throws(IOException::class)
internal fun getRecordFile(context: Context): File {
    val mediaDir = getMediaDir(context, "ez_flutter_record")
    return File(mediaDir, "${System.currentTimeMillis()}.mp4")
}
