// Stand-in for the awesome_notifications Flutter plugin's entry class, which no registry here serves: the two
// static fields the app's additions read. The plugin host sets them when the engine attaches the plugin.
package me.carda.awesome_notifications;

import io.flutter.plugin.common.MethodChannel;

import me.carda.awesome_notifications.core.AwesomeNotifications;

public class AwesomeNotificationsPlugin {
    public static AwesomeNotifications awesomeNotifications;

    public static MethodChannel pluginChannel;
}
