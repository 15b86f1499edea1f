// Stand-in for the Flutter embedding's plugin registry: keeps one instance per plugin class, attaches
// a plugin when it is added and detaches it when it is removed. No activity or service awareness.
package io.flutter.embedding.engine.plugins;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {
    private static final String TAG = "PluginRegistry";

    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    /** Attaches the plugin; a second plugin of an already added class is ignored. */
    public void add(FlutterPlugin plugin) {
        synchronized (plugins) {
            if (plugins.containsKey(plugin.getClass())) {
                Log.w(TAG, "already added, ignored: " + plugin.getClass().getName());
                return;
            }
            plugins.put(plugin.getClass(), plugin);
        }
        plugin.onAttachedToEngine(binding);
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        synchronized (plugins) {
            return plugins.containsKey(pluginClass);
        }
    }

    /** The added instance of exactly this class, or null. */
    public <T extends FlutterPlugin> T get(Class<T> pluginClass) {
        synchronized (plugins) {
            return pluginClass.cast(plugins.get(pluginClass));
        }
    }

    /** Detaches and forgets the plugin of this class, if one was added. */
    public void remove(Class<? extends FlutterPlugin> pluginClass) {
        FlutterPlugin plugin;
        synchronized (plugins) {
            plugin = plugins.remove(pluginClass);
        }
        if (plugin != null) {
            plugin.onDetachedFromEngine(binding);
        }
    }

    /** Detaches every plugin, in the order they were added. */
    public void removeAll() {
        List<FlutterPlugin> all;
        synchronized (plugins) {
            all = new ArrayList<>(plugins.values());
            plugins.clear();
        }
        for (FlutterPlugin plugin : all) {
            plugin.onDetachedFromEngine(binding);
        }
    }
}
