package com.hikvision.logisticscloud;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/** What the app's tests share: Dart's argument maps, a fresh default event bus and shown icons. */
public final class TestApp {
    private TestApp() {
    }

    /** A map as the standard codec delivers Dart's map: key, value, key, value... */
    public static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Views of earlier tests stay subscribed to the default bus: a test starts with a new one. */
    public static void freshEventBus() throws ReflectiveOperationException {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The resource the ImageView with id inside root shows. */
    public static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
