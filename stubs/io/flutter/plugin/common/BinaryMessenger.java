// Stand-in of the Flutter embedding's BinaryMessenger: messages pass between native code and the
// Dart side as objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler of method calls from the Dart side on channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a method call from native code to the Dart side on channel. */
    void invokeMethod(String channel, String method, Object arguments);
}
