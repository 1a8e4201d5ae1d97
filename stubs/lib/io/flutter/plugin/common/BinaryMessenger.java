// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common), which no registry here serves.
// Messages travel as decoded method calls: the engine stand-in (DartExecutor) plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** 在通道上登记 Java 端的方法处理器，null 为撤销 */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Java 端发往 Dart 端的方法调用 */
    void send(String channel, MethodCall call);
}
