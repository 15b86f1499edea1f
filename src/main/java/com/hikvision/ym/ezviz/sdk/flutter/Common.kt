/*
 * Starts the EZOpenSDK with the appKey from a Dart call, then installs the accessToken and answers
 * the call.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import android.app.Application
import com.videogo.openapi.EZOpenSDK
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal fun initSDK(
    context: Application, call: MethodCall, result: MethodChannel.Result
) {
    val appKey = call.argument<String>("appKey")
    val accessToken = call.argument<String>("accessToken")
    try {
        // The token is applied only if initLib returns true; a false return or any thrown
        // Exception is answered through result.error instead.
        if (EZOpenSDK.initLib(context, appKey)) {
            EZOpenSDK.getInstance().setAccessToken(accessToken)
            result.success(null)
        } else {
            result.error("", "initLib failed", null)
        }
    } catch (e: Exception) {
        result.error("", e.message ?: "initLib error", null)
    }
}
