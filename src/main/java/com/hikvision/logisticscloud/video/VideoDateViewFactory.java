/*
 * Creates a fresh VideoDateView for each Flutter platform view request and records a page-start
 * analytics event for it.
 */
package com.hikvision.logisticscloud.video;

import android.content.Context;

import com.hikvision.logisticscloud.analysis.EventAnalytics;
import com.hikvision.logisticscloud.ui.MainActivity;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class VideoDateViewFactory extends PlatformViewFactory {

    VideoDateView videoDateView;

    public VideoDateViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        EventAnalytics.getInstance().onPageStart("VideoDateView");
            // The passed context, viewId and args are ignored; the view is inflated from
            // MainActivity.instance.
            return new VideoDateView(MainActivity.instance);
    }

}
