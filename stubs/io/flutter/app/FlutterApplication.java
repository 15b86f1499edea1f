// Stand-in for the Flutter embedding's FlutterApplication: a plain android.app.Application; there is
// no engine to load, so it adds nothing.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
