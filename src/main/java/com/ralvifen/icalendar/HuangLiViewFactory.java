/*
 * Creates a HuangLiView for each platform view Flutter requests, passing every view the same
 * messenger so each can open its own channel.
 */
package com.ralvifen.icalendar;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class HuangLiViewFactory extends PlatformViewFactory {
    BinaryMessenger messenger;

    public HuangLiViewFactory(BinaryMessenger messenger) {
        // StandardMessageCodec decodes the creation arguments, which create then casts to Map
        // before passing them on.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // viewId from Flutter becomes part of the new view's channel name.
        return new HuangLiView(context, messenger, viewId, (Map) args);
    }
}
