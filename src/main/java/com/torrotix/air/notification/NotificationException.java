/*
 * A notification could not be prepared or sent: bad mail settings, no recipients, a template
 * without the expected sections, or a failure of the mail transport.
 */
package com.torrotix.air.notification;

public class NotificationException
extends Exception {
    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotificationException(Throwable cause) {
        super(cause);
    }
}
