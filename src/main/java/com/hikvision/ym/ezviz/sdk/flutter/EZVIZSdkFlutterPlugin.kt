/*
 * Forwards engine attach and detach to the EZOpenSDKPlugin and EZPlayerPlugin it owns, so both
 * receive the same binding.
 */
package com.hikvision.ym.ezviz.sdk.flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class EZVIZSdkFlutterPlugin : FlutterPlugin {

    private val ezOpenSDKPlugin = EZOpenSDKPlugin()
    private val ezPlayerPlugin = EZPlayerPlugin()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The EZOpenSDKPlugin is attached first and detached first; the player plugin follows in
        // both steps.
        ezOpenSDKPlugin.onAttachedToEngine(flutterPluginBinding)
        ezPlayerPlugin.onAttachedToEngine(flutterPluginBinding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        ezOpenSDKPlugin.onDetachedFromEngine(binding)
        ezPlayerPlugin.onDetachedFromEngine(binding)
    }
}
