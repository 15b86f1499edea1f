// Stand-in for the Flutter embedding's BasicMessageChannel: no byte codec. With JSONMessageCodec the
// channel turns Dart's Map/List into JSONObject/JSONArray for native code and back for Dart; with any
// other codec values pass as-is. Sends go synchronously to the messenger's Dart side.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        send(message, null);
    }

    /** Sends to the Dart side; callback, if not null, gets Dart's reply whenever it comes. */
    public void send(T message, final Reply<T> callback) {
        Reply<Object> dartReply = null;
        if (callback != null) {
            dartReply = new Reply<Object>() {
                @Override
                public void reply(Object reply) {
                    callback.reply(fromDart(reply));
                }
            };
        }
        messenger.sendMessageToDart(name, toDart(message), dartReply);
    }

    /** Sets the handler for messages from Dart on this channel; null removes it. */
    public void setMessageHandler(final MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, new MessageHandler<Object>() {
            @Override
            public void onMessage(Object message, final Reply<Object> reply) {
                handler.onMessage(fromDart(message), new Reply<T>() {
                    @Override
                    public void reply(T answer) {
                        reply.reply(toDart(answer));
                    }
                });
            }
        });
    }

    private boolean isJson() {
        return codec instanceof JSONMessageCodec;
    }

    private Object toDart(T value) {
        return isJson() ? JSONMessageCodec.toDart(value) : value;
    }

    @SuppressWarnings("unchecked")
    private T fromDart(Object value) {
        return (T) (isJson() ? JSONMessageCodec.toNative(value) : value);
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }
}
