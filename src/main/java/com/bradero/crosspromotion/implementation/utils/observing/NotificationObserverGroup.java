package com.bradero.crosspromotion.implementation.utils.observing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The observers of one notification name. An observer is held once, and it may add or remove
 * observers while it is being notified.
 */
public class NotificationObserverGroup {
    private final String name;
    private final List<NotificationObserver> observers = new CopyOnWriteArrayList<NotificationObserver>();

    public NotificationObserverGroup(String name) {
        this.name = name;
    }

    public void addObserver(NotificationObserver observer) {
        if (observer == null) {
            throw new NullPointerException("observer is null");
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void deleteObserver(NotificationObserver observer) {
        observers.remove(observer);
    }

    public void notifyObservers(Object info) {
        for (NotificationObserver observer : observers) {
            observer.onNotification(name, info);
        }
    }
}
