// Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart), which no registry here
// serves. It plays the Dart side: it calls the handler set on a channel and keeps what Java sends to Dart.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** 未实现的方法调用的回复 */
    public static final Object NOT_IMPLEMENTED = new Object();

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        // Unlike the Flutter embedding, which delivers the message to the Dart isolate, this stub
        // only appends the call to a per-channel list that receivedCalls copies; nothing answers
        // it.
        received.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
    }

    /** Dart 端在通道上调用方法，返回回复（出错时为异常） */
    public Object invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        Object[] reply = {null};
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = new IllegalStateException(errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }

    /** Java 端在该通道上发给 Dart 端的方法调用 */
    public synchronized List<MethodCall> receivedCalls(String channel) {
        return new ArrayList<>(received.getOrDefault(channel, new ArrayList<>()));
    }
}
