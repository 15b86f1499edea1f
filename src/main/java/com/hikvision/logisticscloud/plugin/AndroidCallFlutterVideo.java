/*
 * Bridges the video screen and Dart: one lazily created singleton owns two method channels and a
 * basic message channel for permissions, all on the engine's binary messenger. registerWith
 * creates every channel, so it must run before any other call. Later calls send UI changes to Dart
 * (top and bottom bars, direction pad, playback view size), and checkPermission asks Dart about a
 * permission and gets a Boolean back. Both method channels route Dart's calls to onMethodCall,
 * which does nothing.
 */
package com.hikvision.logisticscloud.plugin;

import android.app.Activity;

import com.hikvision.logisticscloud.GlobalApplication;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class AndroidCallFlutterVideo implements MethodChannel.MethodCallHandler  {

    private static final String CHANNEL = "com.hikvision.channel.video";
    private static final String CHANNEL_BACK = "com.hikvision.channel.videoBackPlay";
    /**
     * These values are the message checkPermission sends, so Dart receives 1, 2 or 3.
     */
    public static final int PERMISSION_VIDEO = 0X01;    //视频权限
    public static final int PERMISSION_VOICE = 0X02;    //录音权限
    public static final int PERMISSION_PICTURE = 0X03;  //相册权限

    private BasicMessageChannel permissionChannel;
    private MethodChannel channel;
    private MethodChannel channelBack;
    /**
     * Set by showPtz and read by isPtzShow, so native code can check the pad state without asking
     * Dart.
     */
    private boolean isPtzShow = false;  //是否显示方向键

    private static class Holder {
        private static final AndroidCallFlutterVideo instance = new AndroidCallFlutterVideo();
    }

    public static AndroidCallFlutterVideo getInstance() {
        return Holder.instance;
    }

    public void registerWith(FlutterEngine flutterEngine,Activity activity) {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channelBack = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_BACK);
        permissionChannel = new BasicMessageChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.hikvision.channel.permission", StandardMessageCodec.INSTANCE);
        channel.setMethodCallHandler(this);
        channelBack.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

    }


    public void showTopAndBottom(boolean isShow){
        // With a null callback, Dart's answer or any error is dropped.
        channel.invokeMethod("showTopAndBottom",isShow,null);
    }


    /**
     * Stores the flag read by isPtzShow before notifying Dart.
     */
    public void showPtz(boolean isShow,String cameraId, String channelNo){
        this.isPtzShow = isShow;
        Map map = new HashMap();
        map.put("isShow",isShow);
        map.put("cameraId",cameraId);
        map.put("channelNo",channelNo);
        // The token is fetched on each call, so Dart gets the one held at that moment.
        map.put("ClientToken", GlobalApplication.getInstance().getClientToken());

        channel.invokeMethod("showPtz",map);
    }

    public void changeBackViewSize(boolean isFull){
        channelBack.invokeMethod("changeBackViewSize",isFull);
    }



    //判断控制方向键是否显示
    public boolean isPtzShow(){
        return isPtzShow;
    }


    public void checkPermission( int permissionType,BasicMessageChannel.Reply<Boolean> reply) {
        permissionChannel.send(permissionType,reply);
    }

}
