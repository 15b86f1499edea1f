// Stand-in for the Flutter embedding's MethodChannel: no engine, no byte codec; values pass through
// as-is. Dart-to-native calls reach the handler on the caller's thread; invokeMethod goes
// synchronously to the Dart side held by the messenger (see DartExecutor).
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for calls from Dart on this channel; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Sends a call to the Dart side; callback, if not null, gets Dart's answer whenever it comes. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.invokeMethodOnDart(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
