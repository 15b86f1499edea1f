/*
 * Runs an action at once on the main thread, or posts it there through a lazily created
 * main-looper Handler.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import android.os.Handler
import android.os.Looper

private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

internal fun runOnUIThread(action: Runnable) {
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
        action.run()
    } else {
        handler.post(action)
    }
}
