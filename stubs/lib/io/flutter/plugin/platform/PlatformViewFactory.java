// Stand-in for the Flutter embedding's PlatformViewFactory (io.flutter.plugin.platform), which no registry here serves.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    /** 参数在两端之间以 Java 对象传递，不需要编解码 */
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
