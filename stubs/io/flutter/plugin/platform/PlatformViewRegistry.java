// Stand-in for the Flutter embedding's PlatformViewRegistry: keeps the factories by view type;
// getFactory lets host code or tests create the views Flutter would have asked for.
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** False (and the old factory kept) when viewTypeId is already registered. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (viewTypeId == null || factory == null) {
            throw new IllegalArgumentException("view type and factory must not be null");
        }
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The factory registered for viewTypeId, or null. */
    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
