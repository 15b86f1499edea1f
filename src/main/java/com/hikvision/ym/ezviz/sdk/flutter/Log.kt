/*
 * Writes debug messages with the "ez_sdk" tag, using the message's toString.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import android.util.Log

internal fun logDebug(message: Any) {
    Log.d("ez_sdk", message.toString())
}
