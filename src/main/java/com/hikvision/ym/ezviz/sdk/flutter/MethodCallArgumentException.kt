/*
 * Signals a missing or unreadable method-call argument, optionally wrapping the cause.
 */
package com.hikvision.ym.ezviz.sdk.flutter

internal class MethodCallArgumentException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
