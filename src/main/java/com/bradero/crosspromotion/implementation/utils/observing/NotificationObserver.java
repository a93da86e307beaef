package com.bradero.crosspromotion.implementation.utils.observing;

/**
 * Receives the notifications posted to the names it was added for in NotificationService.
 */
public interface NotificationObserver {
    void onNotification(String name, Object info);
}
