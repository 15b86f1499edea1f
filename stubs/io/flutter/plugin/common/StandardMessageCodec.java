// Stand-in for the Flutter embedding's StandardMessageCodec: a marker; values (null, Boolean,
// Integer/Long, Double, String, byte[], List, Map, ...) pass through unchanged.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
