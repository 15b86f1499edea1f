// Stand-in for the Flutter embedding's PlatformViewsController: only holds the view-factory registry;
// it creates and lays out no views itself.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
