// Stand-in for the Flutter embedding's MessageCodec: a marker only. No bytes are encoded; values pass
// between the native side and the stand-in Dart side as Java objects.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
