// Stand-in of the Flutter embedding's DartExecutor, the engine's BinaryMessenger. No Dart runs here:
// send() plays a call from the Dart side, and sent lists the calls that native code made to it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /** Every method call that native code sent to the Dart side, in order. */
    public final List<Event> sent = new CopyOnWriteArrayList<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        sent.add(new Event(channel, new MethodCall(method, arguments)));
    }

    /** Sends a call from the Dart side; the handler may answer the reply now or later. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.error("MissingPluginException", "no handler on channel " + channel, null);
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public static final class Event {
        public final String channel;
        public final MethodCall call;

        Event(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call;
        }
    }

    /** The answer to one call from the Dart side. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String error;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            // A second answer overwrites the first here, while Flutter throws
            // IllegalStateException when a reply is submitted twice.
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply)";
            if (notImplemented) return "not implemented";
            return error != null ? "error " + error : String.valueOf(value);
        }
    }
}
