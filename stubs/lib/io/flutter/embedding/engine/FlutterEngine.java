// Stand-in for the Flutter embedding's FlutterEngine (io.flutter.embedding.engine), which no registry here serves:
// it holds the Dart side's messenger and the platform views' controller. When created it attaches the app's plugin
// (awesome_notifications) with the context and its DartExecutor's messenger, as the real engine's automatic plugin
// registration does.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;
import me.carda.awesome_notifications.AwesomeNotificationsPlugin;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    public FlutterEngine(Context context) {
        // Only this plugin attaches; the real engine registers every listed plugin.
        new AwesomeNotificationsPlugin().onAttachedToEngine(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
