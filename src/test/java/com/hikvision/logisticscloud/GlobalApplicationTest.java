/*
 * Checks under Robolectric that the running Application is the GlobalApplication singleton, and
 * that a post through EventBusManager reaches a java.util.Observer as one map holding the tag and
 * the data under the IEventBus keys.
 */
package com.hikvision.logisticscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import com.hikvision.ym_flutter_eventbus.manager.EventBusManager;
import com.hikvision.ym_flutter_eventbus.proxy.IEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    @Test
    public void startsAndPostsThroughTheEventBus() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        assertSame(app, GlobalApplication.getInstance());

        List<Object> seen = new ArrayList<>();
        Observer observer = (o, arg) -> seen.add(arg);
        EventBusManager.getInstance().addObserver(observer);
        try {
            EventBusManager.getInstance().post("organization", "group-7");
        } finally {
            // The observer is removed in finally so that a failing post leaves no listener on the
            // shared manager for later tests.
            EventBusManager.getInstance().deleteObserver(observer);
        }
        // The count is checked after the observer is removed, so the test expects post to notify
        // before it returns.
        assertEquals(1, seen.size());
        Map<?, ?> message = (Map<?, ?>) seen.get(0);
        assertEquals("organization", message.get(IEventBus.KEY_EVENT_BUS_TAG));
        assertEquals("group-7", message.get(IEventBus.KEY_EVENT_BUS_FLUTTER_DATA));
    }
}
