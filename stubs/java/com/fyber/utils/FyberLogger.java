/*
 * Stand-in for the Fyber SDK, which no registry serves: the SDK's log, handed to the listeners
 * while logging is enabled.
 */
package com.fyber.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FyberLogger {
    public enum Level {
        DEBUG,
        ERROR
    }

    private static volatile boolean enabled;
    private static final List<LoggerListener> listeners = new CopyOnWriteArrayList<LoggerListener>();

    private FyberLogger() {
    }

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static void addLoggerListener(LoggerListener listener) {
        listeners.add(listener);
    }

    /** Used by the stand-in's own classes. */
    public static void log(Level level, String source, String message, Exception exception) {
        if (!enabled) {
            return;
        }
        for (LoggerListener listener : listeners) {
            listener.log(level, source, message, exception);
        }
    }
}
