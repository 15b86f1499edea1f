// Stand-in for the Flutter embedding's EventChannel: the stream handler is kept by the in-process
// messenger; the Dart side (DartExecutor.listen/cancel) starts and stops the stream, and events go
// synchronously to the sink the Dart side gave.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for Dart's listen and cancel on this channel; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
