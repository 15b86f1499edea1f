// Stand-in for the Flutter embedding's BinaryMessenger: an in-process messenger without bytes. The
// channels register their native handlers here (one handler per channel name, whatever its kind)
// and send native-to-Dart traffic through it. The only implementation is DartExecutor, which also
// offers the "Dart side" calls used by host code and tests.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Handler for Dart's method calls on channel; null removes whatever handler the channel has. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Handler for Dart's messages on channel (already converted by the channel's codec); null removes. */
    void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler);

    /** Handler for Dart's listen/cancel on channel; null removes. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Native code calls a Dart method; callback may be null. */
    void invokeMethodOnDart(String channel, MethodCall call, MethodChannel.Result callback);

    /** Native code sends a message to Dart; callback may be null. */
    void sendMessageToDart(String channel, Object message, BasicMessageChannel.Reply<Object> callback);
}
