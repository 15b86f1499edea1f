// Stand-in for the Flutter embedding's PlatformView: an Android view that Flutter would embed; the
// callbacks with bodies here are never called by the stand-in engine.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();

    default void onFlutterViewAttached(View flutterView) {
    }

    default void onFlutterViewDetached() {
    }

    default void onInputConnectionLocked() {
    }

    default void onInputConnectionUnlocked() {
    }
}
