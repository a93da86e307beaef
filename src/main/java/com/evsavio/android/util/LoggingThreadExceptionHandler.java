package com.evsavio.android.util;

import android.util.Log;

/**
 * An uncaught-exception handler that only records the exception; what it does is left to
 * logException. An error while recording is logged and goes no further.
 */
public abstract class LoggingThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            logException(thread, ex);
        } catch (Throwable t) {
            Log.e("LoggingThreadExceptionHandler", "Error recording uncaught exception", t);
        }
    }

    protected abstract void logException(Thread thread, Throwable ex);
}
