// Stand-in of the Flutter embedding's StandardMessageCodec: messages pass as objects here, so it
// encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
