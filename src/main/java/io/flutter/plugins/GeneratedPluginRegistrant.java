package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the Flutter plugins of this app with the engine.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.hikvision.ym_flutter_eventbus.YmFlutterEventbusPlugin());
        flutterEngine.getPlugins().add(new com.hikvision.ym.ezviz.sdk.flutter.EZVIZSdkFlutterPlugin());
    }
}
