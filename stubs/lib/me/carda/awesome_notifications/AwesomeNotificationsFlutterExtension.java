// Stand-in for the awesome_notifications Flutter plugin's extension setup, which no registry here serves.
// The core stand-in needs no Flutter-specific setup, so there is nothing to initialize.
package me.carda.awesome_notifications;

import me.carda.awesome_notifications.core.exceptions.AwesomeNotificationsException;

public class AwesomeNotificationsFlutterExtension {
    public static void initialize() throws AwesomeNotificationsException {
    }
}
