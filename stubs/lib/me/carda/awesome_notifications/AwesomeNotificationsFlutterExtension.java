// Stand-in for the awesome_notifications Flutter plugin's extension setup, which no registry here serves.
// The core stand-in needs no Flutter-specific setup, so initializing only records that it happened.
package me.carda.awesome_notifications;

import me.carda.awesome_notifications.core.exceptions.AwesomeNotificationsException;

public class AwesomeNotificationsFlutterExtension {
    private static boolean initialized = false;

    public static void initialize() throws AwesomeNotificationsException {
        initialized = true;
    }
}
