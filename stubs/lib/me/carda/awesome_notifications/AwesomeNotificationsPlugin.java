// Stand-in for the awesome_notifications Flutter plugin's entry class, which no registry here serves: the two
// static fields the app's additions read. When the engine attaches the plugin (onAttachedToEngine), it holds the
// core for the app's context and its method channel "awesome_notifications" on the engine's messenger.
package me.carda.awesome_notifications;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import me.carda.awesome_notifications.core.AwesomeNotifications;
import me.carda.awesome_notifications.core.exceptions.AwesomeNotificationsException;

public class AwesomeNotificationsPlugin {
    public static AwesomeNotifications awesomeNotifications;

    public static MethodChannel pluginChannel;

    public void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger) {
        try {
            awesomeNotifications = new AwesomeNotifications(applicationContext);
        } catch (AwesomeNotificationsException e) {
            e.printStackTrace();
        }
        // Unlike the real plugin, no handler answers calls from Dart.
        pluginChannel = new MethodChannel(messenger, "awesome_notifications");
    }
}
