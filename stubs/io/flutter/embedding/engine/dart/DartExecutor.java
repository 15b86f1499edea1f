// Stand-in for the Flutter embedding's DartExecutor: there is no Dart VM. It is the engine's
// in-process BinaryMessenger, and its public "Dart side" methods let host code or tests play Dart:
// call native method handlers, send messages to native message handlers, listen to event channels,
// and answer (or just look at) the calls and messages native code sends to Dart.
//
// Native handlers run on the thread that calls invokeNative/sendNative/listen/cancel. Native-to-Dart
// traffic is recorded (see getOutgoing) and, when a DartHandler is set for the channel, handed to it
// synchronously on the sending thread; with no DartHandler it is only recorded, and its callback stays
// unanswered until someone answers through the recorded Outgoing.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    /** Oldest records are dropped beyond this many. */
    private static final int MAX_OUTGOING = 1000;

    private enum HandlerKind { METHOD, MESSAGE, STREAM }

    private static final class NativeHandler {
        final HandlerKind kind;
        final Object handler;

        NativeHandler(HandlerKind kind, Object handler) {
            this.kind = kind;
            this.handler = handler;
        }
    }

    private final Map<String, NativeHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, DartHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, StreamSink> activeStreams = new ConcurrentHashMap<>();
    private final List<Outgoing> outgoing = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    // ---------------------------------------------------------------- native side (BinaryMessenger)

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        putNative(channel, HandlerKind.METHOD, handler);
    }

    @Override
    public void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        putNative(channel, HandlerKind.MESSAGE, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        putNative(channel, HandlerKind.STREAM, handler);
    }

    private void putNative(String channel, HandlerKind kind, Object handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, new NativeHandler(kind, handler));
        }
    }

    @Override
    public void invokeMethodOnDart(String channel, MethodCall call, MethodChannel.Result callback) {
        record(new Outgoing(channel, call.method, call.arguments, callback, null));
        DartHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            Log.d(TAG, "to Dart (no handler, recorded) " + channel + ": " + call);
            return;
        }
        dart.onMethodCall(call, callback != null ? callback : IGNORED_RESULT);
    }

    @Override
    public void sendMessageToDart(String channel, Object message,
            BasicMessageChannel.Reply<Object> callback) {
        record(new Outgoing(channel, null, message, null, callback));
        DartHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            Log.d(TAG, "to Dart (no handler, recorded) " + channel + ": " + message);
            return;
        }
        dart.onMessage(message, callback != null ? callback : IGNORED_REPLY);
    }

    // ---------------------------------------------------------------- Dart side

    /** Whether native code has a handler (of any kind) on channel. */
    public boolean hasNativeHandler(String channel) {
        return nativeHandlers.containsKey(channel);
    }

    /** Plays Dart for one channel: gets what native code sends there. null removes it. */
    public void setDartHandler(String channel, DartHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /**
     * Calls the native MethodCallHandler of channel. The Answer is NO_HANDLER when there is none,
     * PENDING while native code has not answered yet (it may answer later, from any thread), and ERROR
     * with code "error" when the handler threw a RuntimeException before answering.
     *
     * @throws IllegalStateException when the channel's native handler is not a method call handler
     */
    public Answer invokeNative(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        NativeHandler h = nativeHandler(channel, HandlerKind.METHOD);
        if (h == null) {
            answer.settle(Answer.Kind.NO_HANDLER, null, null, null, null);
            return answer;
        }
        try {
            ((MethodChannel.MethodCallHandler) h.handler).onMethodCall(new MethodCall(method, arguments), answer);
        } catch (RuntimeException e) {
            Log.e(TAG, "native handler failed on " + channel + " for " + method, e);
            answer.fail(e);
        }
        return answer;
    }

    /**
     * Sends a message to the native MessageHandler of channel (a Map becomes a JSONObject when the
     * channel uses JSONMessageCodec). The Answer is SUCCESS with the reply once native code replies,
     * PENDING until then, NO_HANDLER or ERROR as for invokeNative.
     *
     * @throws IllegalStateException when the channel's native handler is not a message handler
     */
    @SuppressWarnings("unchecked")
    public Answer sendNative(String channel, Object message) {
        Answer answer = new Answer();
        NativeHandler h = nativeHandler(channel, HandlerKind.MESSAGE);
        if (h == null) {
            answer.settle(Answer.Kind.NO_HANDLER, null, null, null, null);
            return answer;
        }
        try {
            ((BasicMessageChannel.MessageHandler<Object>) h.handler).onMessage(message, answer);
        } catch (RuntimeException e) {
            Log.e(TAG, "native message handler failed on " + channel, e);
            answer.fail(e);
        }
        return answer;
    }

    /**
     * Starts listening on an EventChannel: calls the native StreamHandler's onListen with a sink that
     * forwards to events (which may be null to drop them) until cancel or endOfStream. A second
     * listen on the same channel first cancels the earlier stream (onCancel(null)). The Answer is
     * SUCCESS(null) when onListen returned, ERROR when it threw, NO_HANDLER when there is no handler.
     *
     * @throws IllegalStateException when the channel's native handler is not a stream handler
     */
    public Answer listen(String channel, Object arguments, EventChannel.EventSink events) {
        Answer answer = new Answer();
        NativeHandler h = nativeHandler(channel, HandlerKind.STREAM);
        if (h == null) {
            answer.settle(Answer.Kind.NO_HANDLER, null, null, null, null);
            return answer;
        }
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) h.handler;
        StreamSink previous = activeStreams.remove(channel);
        if (previous != null) {
            previous.close();
            try {
                handler.onCancel(null);
            } catch (RuntimeException e) {
                Log.e(TAG, "onCancel failed on " + channel, e);
            }
        }
        StreamSink sink = new StreamSink(events);
        activeStreams.put(channel, sink);
        try {
            handler.onListen(arguments, sink);
            answer.success(null);
        } catch (RuntimeException e) {
            Log.e(TAG, "onListen failed on " + channel, e);
            activeStreams.remove(channel, sink);
            sink.close();
            answer.fail(e);
        }
        return answer;
    }

    public Answer cancel(String channel) {
        return cancel(channel, null);
    }

    /**
     * Stops the stream started by listen: the sink stops forwarding, then the native onCancel runs.
     * The Answer is ERROR("error", "No active stream to cancel") when nothing listens, NO_HANDLER when
     * the stream handler is gone, ERROR when onCancel threw, otherwise SUCCESS(null).
     */
    public Answer cancel(String channel, Object arguments) {
        Answer answer = new Answer();
        StreamSink sink = activeStreams.remove(channel);
        if (sink == null) {
            answer.error("error", "No active stream to cancel", null);
            return answer;
        }
        sink.close();
        NativeHandler h = nativeHandler(channel, HandlerKind.STREAM);
        if (h == null) {
            answer.settle(Answer.Kind.NO_HANDLER, null, null, null, null);
            return answer;
        }
        try {
            ((EventChannel.StreamHandler) h.handler).onCancel(arguments);
            answer.success(null);
        } catch (RuntimeException e) {
            Log.e(TAG, "onCancel failed on " + channel, e);
            answer.fail(e);
        }
        return answer;
    }

    /** A copy of the native-to-Dart traffic recorded so far, oldest first. */
    public List<Outgoing> getOutgoing() {
        synchronized (outgoing) {
            return new ArrayList<>(outgoing);
        }
    }

    public void clearOutgoing() {
        synchronized (outgoing) {
            outgoing.clear();
        }
    }

    private NativeHandler nativeHandler(String channel, HandlerKind kind) {
        NativeHandler h = nativeHandlers.get(channel);
        if (h != null && h.kind != kind) {
            throw new IllegalStateException("channel " + channel + " has a " + h.kind
                    + " handler, not a " + kind + " handler");
        }
        return h;
    }

    private void record(Outgoing item) {
        synchronized (outgoing) {
            if (outgoing.size() >= MAX_OUTGOING) {
                outgoing.remove(0);
            }
            outgoing.add(item);
        }
    }

    private static final MethodChannel.Result IGNORED_RESULT = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    private static final BasicMessageChannel.Reply<Object> IGNORED_REPLY =
            new BasicMessageChannel.Reply<Object>() {
                @Override
                public void reply(Object reply) {
                }
            };

    // ---------------------------------------------------------------- types

    /**
     * The Dart side of one channel. Replies may be given at once or kept and given later; when native
     * code passed no callback, replies go nowhere.
     */
    public interface DartHandler {
        /** Native code called invokeMethod on the channel. By default answers notImplemented. */
        default void onMethodCall(MethodCall call, MethodChannel.Result result) {
            result.notImplemented();
        }

        /** Native code sent a message on the channel (JSON-codec values as Map/List). By default replies null. */
        default void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
            reply.reply(null);
        }
    }

    /** One recorded native-to-Dart call (method != null) or message (method == null). */
    public static final class Outgoing {
        public final String channel;
        /** The method name for invokeMethod; null for a BasicMessageChannel message. */
        public final String method;
        /** The call's arguments, or the message (JSON-codec values as Map/List). */
        public final Object arguments;
        /** The callback native code gave to invokeMethod, or null; the Dart side may answer through it. */
        public final MethodChannel.Result result;
        /** The callback native code gave to send, or null; the Dart side may reply through it. */
        public final BasicMessageChannel.Reply<Object> reply;

        Outgoing(String channel, String method, Object arguments, MethodChannel.Result result,
                BasicMessageChannel.Reply<Object> reply) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.result = result;
            this.reply = reply;
        }

        @Override
        public String toString() {
            return channel + (method != null ? " invoke " + method : " message") + ": " + arguments;
        }
    }

    /**
     * What native code answered to a Dart-side request. It is the Result/Reply the native handler
     * gets; the first answer counts and later ones are logged and ignored.
     */
    public static final class Answer implements MethodChannel.Result, BasicMessageChannel.Reply<Object> {
        public enum Kind { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED, NO_HANDLER }

        private final CountDownLatch done = new CountDownLatch(1);
        private Kind kind = Kind.PENDING;
        private Object value;
        private String code;
        private String message;
        private Object details;
        private Throwable thrown;

        public synchronized Kind getKind() {
            return kind;
        }

        public boolean isAnswered() {
            return getKind() != Kind.PENDING;
        }

        /** The success value (the reply, for a message). */
        public synchronized Object getValue() {
            return value;
        }

        public synchronized String getCode() {
            return code;
        }

        public synchronized String getMessage() {
            return message;
        }

        public synchronized Object getDetails() {
            return details;
        }

        /** The exception the native handler threw, if it threw one. */
        public synchronized Throwable getThrown() {
            return thrown;
        }

        /** Waits until answered; true if answered in time. Don't wait on the thread that must answer. */
        public boolean await(long timeoutMillis) throws InterruptedException {
            return done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void success(Object result) {
            settle(Kind.SUCCESS, result, null, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            settle(Kind.ERROR, null, errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            settle(Kind.NOT_IMPLEMENTED, null, null, null, null);
        }

        @Override
        public void reply(Object reply) {
            success(reply);
        }

        private void fail(RuntimeException e) {
            synchronized (this) {
                thrown = e;
            }
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            settle(Kind.ERROR, null, "error", e.getMessage(), trace.toString());
        }

        private void settle(Kind newKind, Object newValue, String newCode, String newMessage,
                Object newDetails) {
            synchronized (this) {
                if (kind != Kind.PENDING) {
                    Log.w(TAG, "already answered " + this + ", ignored " + newKind);
                    return;
                }
                kind = newKind;
                value = newValue;
                code = newCode;
                message = newMessage;
                details = newDetails;
            }
            done.countDown();
        }

        @Override
        public synchronized String toString() {
            switch (kind) {
                case SUCCESS:
                    return "SUCCESS(" + value + ")";
                case ERROR:
                    return "ERROR(" + code + ", " + message + ")";
                default:
                    return kind.name();
            }
        }
    }

    /** The sink native code gets from listen; forwards to the Dart-side sink until closed. */
    private static final class StreamSink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;
        private volatile boolean closed;

        StreamSink(EventChannel.EventSink target) {
            this.target = target;
        }

        void close() {
            closed = true;
        }

        @Override
        public void success(Object event) {
            if (!closed && target != null) {
                target.success(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!closed && target != null) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void endOfStream() {
            if (closed) {
                return;
            }
            closed = true;
            if (target != null) {
                target.endOfStream();
            }
        }
    }
}
