package com.mirovio.cms.device.notification.exception;

/**
 * A notification that could not be sent or was refused.
 */
public class NotificationException extends RuntimeException {

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
