/*
 * Checks the event bus plugin in both directions. Messages Dart sends on the basic message channel
 * become posts to EventBusManager's observers, and EventBusManager posts reach Dart through the
 * plugin. On the Dart side, a handler records whatever the plugin sends. attach adds a relay
 * observer that forwards each post to the plugin's senEvent. detach removes it because
 * EventBusManager is a singleton and would otherwise keep calling into an engine from an earlier
 * test.
 */
package com.hikvision.ym_flutter_eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hikvision.ym_flutter_eventbus.manager.EventBusManager;
import com.hikvision.ym_flutter_eventbus.proxy.IEventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;

@RunWith(RobolectricTestRunner.class)
public class YmFlutterEventbusPluginTest {
    private static final String CHANNEL = "com.hikvision.message.ym_flutter_eventbus";
    private final List<Object> toDart = new ArrayList<>();
    private DartExecutor dart;
    private Observer relay;

    /** Attaches the plugin and, as MainActivity.update does, relays EventBusManager's posts to it. */
    @Before
    public void attach() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new YmFlutterEventbusPlugin());
        dart = engine.getDartExecutor();
        dart.setDartHandler(CHANNEL, new DartExecutor.DartHandler() {
            @Override
            public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
                toDart.add(message);
            }
        });
        // Each post's argument is taken as a map holding the tag and data keys.
        relay = (o, arg) -> engine.getPlugins().get(YmFlutterEventbusPlugin.class).senEvent((Map<String, Object>) arg);
        EventBusManager.getInstance().addObserver(relay);
    }

    @After
    public void detach() {
        EventBusManager.getInstance().deleteObserver(relay);
    }

    @Test
    public void dartPostsReachObserversAndNativePostsReachDart() throws Exception {
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        Observer observer = (o, arg) -> seen.add(arg);
        EventBusManager.getInstance().addObserver(observer);
        try {
            // The Dart message is delivered synchronously, so seen is already filled when
            // sendNative returns. The observer is removed in finally so it cannot outlive the
            // test.
            dart.sendNative(CHANNEL, new JSONObject().put(IEventBus.KEY_EVENT_BUS_TAG, "refresh")
                    .put(IEventBus.KEY_EVENT_BUS_FLUTTER_DATA, 42));
        } finally {
            EventBusManager.getInstance().deleteObserver(observer);
        }
        assertEquals(1, seen.size());
        assertEquals("refresh", ((Map<?, ?>) seen.get(0)).get(IEventBus.KEY_EVENT_BUS_TAG));
        assertEquals(42, ((Map<?, ?>) seen.get(0)).get(IEventBus.KEY_EVENT_BUS_FLUTTER_DATA));

        // A native post of a bean reaches Dart as its JSON form.
        toDart.clear();
        EventBusManager.getInstance().post("organization", new Organization("North yard"));
        // The native post reaches Dart synchronously, as exactly one message.
        assertEquals(1, toDart.size());
        Map<?, ?> message = (Map<?, ?>) toDart.get(0);
        assertEquals("organization", message.get(IEventBus.KEY_EVENT_BUS_TAG));
        // The bean is turned into a map through its getter, so name appears under the key "name".
        assertEquals("North yard", ((Map<?, ?>) message.get(IEventBus.KEY_EVENT_BUS_FLUTTER_DATA)).get("name"));
    }

    @Test
    public void aDartMessageWithoutTagPostsNothing() throws Exception {
        dart.sendNative(CHANNEL, new JSONObject().put(IEventBus.KEY_EVENT_BUS_FLUTTER_DATA, "x"));
        // Without a tag nothing is posted, so the relay has nothing to forward to Dart.
        assertTrue(toDart.isEmpty());
    }

    /**
     * Public and static with a public getter, so the JSON conversion can read name.
     */
    public static class Organization {
        private final String name;

        Organization(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
