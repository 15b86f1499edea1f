/*
 * Starts MainActivity under Robolectric and inspects its FlutterEngine: the two plugins it
 * registers, the platform-view factories "video_platform_view" and "date_view", and the native
 * answer to getBaseURL on the flutter2native channel. The video factory builds a live or a
 * playback view depending on its creation arguments. Every created view joins the default EventBus
 * until it is disposed. The date view reacts to ShowDateTitle events by showing or hiding its
 * records switch.
 */
package com.hikvision.logisticscloud.ui;

import static com.hikvision.logisticscloud.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.event.ShowDateTitle;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.logisticscloud.video.live.LivePlayView;
import com.hikvision.logisticscloud.video.playback.PlayBackView;
import com.hikvision.logisticscloud.widgets.CustomCalendarView;
import com.hikvision.ym.ezviz.sdk.flutter.EZVIZSdkFlutterPlugin;
import com.hikvision.ym_flutter_eventbus.YmFlutterEventbusPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;


import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel on which Dart calls native methods; invokeNative delivers a call on it and returns
     * the native reply.
     */
    private static final String F2N = "com.hikvision.channel.flutter2native";

    @Test
    public void startsWithPluginsPlatformViewsAndChannels() throws Exception {
        String url = BackendServer.shared().getUrl();
        // Stored before the activity is built; getBaseURL at the end must hand back exactly this
        // url.
        SpFlutterUtils.putString("serverUrl", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        assertNotNull(engine.getPlugins().get(YmFlutterEventbusPlugin.class));
        assertNotNull(engine.getPlugins().get(EZVIZSdkFlutterPlugin.class));

        PlatformViewRegistry registry = engine.getPlatformViewsController().getRegistry();
        PlatformViewFactory video = registry.getFactory("video_platform_view");
        // The "type" creation argument picks the class: 0 gives a LivePlayView, 1 a PlayBackView.
        assertTrue(video.create(activity, 1, map("type", 0)).getView() instanceof LivePlayView);
        assertTrue(video.create(activity, 2, map("type", 1)).getView() instanceof PlayBackView);
        // The date factory takes null creation arguments.
        View date = registry.getFactory("date_view").create(activity, 3, null).getView();
        assertTrue(date.findViewById(R.id.playback_time_calendar) instanceof CustomCalendarView);

        assertEquals(url, engine.getDartExecutor().invokeNative(F2N, "getBaseURL", null).getValue());
    }

    @Test
    public void eachVideoViewKeepsItsPlayerAndViewsLeaveTheBusWhenDisposed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlatformViewRegistry registry = activity.getFlutterEngine().getPlatformViewsController().getRegistry();
        PlatformView live = registry.getFactory("video_platform_view").create(activity, 1, map("type", 0));
        PlatformView playback = registry.getFactory("video_platform_view").create(activity, 2, map("type", 1));
        PlatformView date = registry.getFactory("date_view").create(activity, 3, null);
        assertTrue(live.getView() instanceof LivePlayView);
        assertTrue(playback.getView() instanceof PlayBackView);
        EventBus bus = EventBus.getDefault();
        // For the two video views the bus subscriber is the view itself, while for the date view
        // it is the PlatformView object the factory returned.
        assertTrue(bus.isRegistered(live.getView()) && bus.isRegistered(playback.getView()) && bus.isRegistered(date));
        live.dispose();
        playback.dispose();
        date.dispose();
        // Disposing each platform view must take its subscriber off the bus.
        assertFalse(bus.isRegistered(live.getView()) || bus.isRegistered(playback.getView()) || bus.isRegistered(date));
    }

    @Test
    public void dateViewShowsTheRecordsSwitchOnlyForEzvizPoints() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlatformView dateView = activity.getFlutterEngine().getPlatformViewsController().getRegistry()
                .getFactory("date_view").create(activity, 1, null);
        View recordsSwitch = dateView.getView().findViewById(R.id.ll_cloud_local);
        // The records switch starts invisible until a ShowDateTitle event says otherwise.
        assertEquals(View.INVISIBLE, recordsSwitch.getVisibility());

        EventBus.getDefault().post(new ShowDateTitle(true));
        // The switch changes only once the main looper runs, so the looper is drained before each
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, recordsSwitch.getVisibility());

        EventBus.getDefault().post(new ShowDateTitle(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, recordsSwitch.getVisibility());
    }
}
