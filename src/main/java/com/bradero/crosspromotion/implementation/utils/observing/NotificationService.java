package com.bradero.crosspromotion.implementation.utils.observing;

import java.util.HashMap;

/**
 * NotificationService is part of an implementation of the NSNotificationCenter
 * observer pattern. You can add and remove observers with specific names, and
 * to these observer names you can post notifications with a corresponding set
 * of arguments.
 * <p/>
 *
 * @see NotificationObserver
 */
public class NotificationService {

    // SINGLETON
    private static NotificationService _instance = new NotificationService();

    /**
     * Created eagerly at class load. The constructor stays public, so separate instances with
     * their own observers can also exist.
     */
    public static NotificationService instance() {
        return _instance;
    }

    // NotificationService
    private HashMap<String, NotificationObserverGroup> _observables;

    public NotificationService() {
        _observables = new HashMap<String, NotificationObserverGroup>();
    }

    /**
     * Creates the group for a name on first use. The map is not synchronized, so callers must add,
     * remove and post from one thread or lock externally.
     */
    public void addObserver(NotificationObserver observer, String name) {
        NotificationObserverGroup observerGroup = _observables.get(name);
        if (null == observerGroup) {
            observerGroup = new NotificationObserverGroup(name);
            _observables.put(name, observerGroup);
        }

        observerGroup.addObserver(observer);
    }

    public void addObservers(NotificationObserver observer, String... observerNames) {
        for (String observerName : observerNames) {
            addObserver(observer, observerName);
        }
    }

    public void clearObservers() {
        _observables.clear();
    }

    /**
     * Posting to a name with no group does nothing.
     */
    public void postNotification(String observerName, Object info) {
        NotificationObserverGroup observerGroup = _observables.get(observerName);
        if (null != observerGroup) {
            observerGroup.notifyObservers(info);
        }
    }

    /**
     * Removing the last observer leaves its empty group in the map; only clearObservers drops
     * groups.
     */
    public void removeObserver(NotificationObserver observer, String name) {
        NotificationObserverGroup observerGroup = _observables.get(name);
        if (null != observerGroup) {
            observerGroup.deleteObserver(observer);
        }
    }

    public void removeObservers(NotificationObserver observer, String... names) {
        for (String name : names) {
            removeObserver(observer, name);
        }
    }
}
