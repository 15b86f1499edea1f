package com.hikvision.logisticscloud.video;

import android.content.Context;

import com.hikvision.logisticscloud.analysis.EventAnalytics;
import com.hikvision.logisticscloud.ui.MainActivity;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;

public class VideoViewFactory extends PlatformViewFactory {

    VideoPlatFormView videoPlatFormView;

    public VideoViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    /**
     * The args must be a map with an Integer "type". If the key is missing, unboxing throws
     * NullPointerException.
     */
    @Override
    public PlatformView create(Context context, int i, Object o) {

        EventAnalytics.getInstance().onPageStart("VideoPlayPage");

        HashMap<String, Integer> map = (HashMap<String, Integer>) o;
        int type = map.get("type");

        // Every create returns the same instance. Later calls only overwrite its type.
        if (this.videoPlatFormView == null) {
            this.videoPlatFormView = new VideoPlatFormView(MainActivity.instance, type);
        } else {
            videoPlatFormView.type = type;
        }

        return this.videoPlatFormView;
    }

}
