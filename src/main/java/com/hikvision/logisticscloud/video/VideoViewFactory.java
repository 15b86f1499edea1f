/*
 * Creates a VideoPlatFormView for each Flutter platform view request. It logs a page-start
 * analytics event and chooses live or playback from the creation arguments.
 */
package com.hikvision.logisticscloud.video;

import android.content.Context;

import com.hikvision.logisticscloud.analysis.EventAnalytics;
import com.hikvision.logisticscloud.ui.MainActivity;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;

public class VideoViewFactory extends PlatformViewFactory {

    public VideoViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {

        EventAnalytics.getInstance().onPageStart("VideoPlayPage");

        // args must be a map holding an integer under "type"; null args or a missing key throw a
        // NullPointerException. Type 0 gives the live player, and any other value gives the
        // playback player.
        HashMap<String, Integer> map = (HashMap<String, Integer>) args;
        int type = map.get("type");

        // Each platform view gets its own instance and player.
        return new VideoPlatFormView(MainActivity.instance, type);
    }

}
