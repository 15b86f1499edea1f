/*
 * Pushes scan results from Android to Dart over one method channel, held with the activity by a
 * lazily created singleton. registerWith creates the channel and installs the handler, so it must
 * come before any onScanSuccess call. onScanSuccess then sends the device code and verification
 * code to Dart. Calls from Dart reach onMethodCall, which does nothing.
 */
package com.hikvision.logisticscloud.plugin;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AndroidCallFlutterForScan implements MethodChannel.MethodCallHandler {


    private static String TAG = "AndroidCallFlutterForScan";
    private static String CHANNEL = "com.hikvision.channel.android_scan";
    private MethodChannel channel;
    private Activity activity;


    /**
     * Holder is loaded, and so the instance is created, only on the first getInstance call.
     */
    private static class Holder {
        private static final AndroidCallFlutterForScan instance = new AndroidCallFlutterForScan();
    }


    public static AndroidCallFlutterForScan getInstance() {
        return AndroidCallFlutterForScan.Holder.instance;
    }


    public void registerWith(FlutterEngine flutterEngine, Activity activity) {
        this.activity = activity;
        // Each call replaces the channel, so results go only to the engine registered last.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this::onMethodCall);
    }


    /**
     * Sends the scan result to Dart as onScanSuccess; content is not sent. registerWith must have
     * run, or channel is null.
     */
    public void onScanSuccess(String devCode,String verifyCode,String content) {
        Map<String, String> map = new HashMap<>();
        map.put("devcode", devCode);
        map.put("verifyCode", verifyCode);
        channel.invokeMethod("onScanSuccess", map);
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {


    }
}
