/*
 * Checks two bus hookups of MainActivity under Robolectric. ChangeScreenOrientation events posted
 * on the default EventBus set the activity's requested orientation, and pausing the activity posts
 * exactly one PauseEvent of type -1. The test subscribes itself only around the pause, so its list
 * holds just what that pause posts.
 */
package com.hikvision.logisticscloud.ui;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;

import com.hikvision.logisticscloud.event.ChangeScreenOrientation;
import com.hikvision.logisticscloud.event.PauseEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityEventsTest {
    /**
     * Types of the PauseEvents received while this test object is registered on the bus.
     */
    private final List<Integer> paused = new ArrayList<>();

    @Subscribe
    public void onPause(PauseEvent event) {
        paused.add(event.type);
    }

    @Test
    public void turnsOnOrientationEventsAndPostsPauseOnPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        EventBus.getDefault().post(new ChangeScreenOrientation(ChangeScreenOrientation.LANDSCAPE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        EventBus.getDefault().post(new ChangeScreenOrientation(ChangeScreenOrientation.PORTRAIT));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        EventBus.getDefault().register(this);
        try {
            controller.pause();
        } finally {
            // The finally keeps this test object off the default bus, which other tests share,
            // even if the pause throws.
            EventBus.getDefault().unregister(this);
        }
        assertEquals(List.of(-1), paused);
        controller.stop().destroy();
    }
}
