// Stand-in for awesome_notifications core's AwesomeNotificationsException, which no registry here serves.
package me.carda.awesome_notifications.core.exceptions;

public class AwesomeNotificationsException extends Exception {
    public AwesomeNotificationsException(String message) {
        super(message);
    }
}
