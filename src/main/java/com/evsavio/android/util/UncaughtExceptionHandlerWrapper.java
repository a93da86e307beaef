package com.evsavio.android.util;

/**
 * Joins two uncaught-exception handlers: the added one runs first, then the existing one, so the
 * thread's former behaviour (e.g. the app's crash handling) is kept.
 */
public class UncaughtExceptionHandlerWrapper implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler existingHandler;
    private final Thread.UncaughtExceptionHandler addedHandler;

    private UncaughtExceptionHandlerWrapper(Thread.UncaughtExceptionHandler existingHandler,
                                            Thread.UncaughtExceptionHandler addedHandler) {
        this.existingHandler = existingHandler;
        this.addedHandler = addedHandler;
    }

    public static Thread.UncaughtExceptionHandler wrap(Thread.UncaughtExceptionHandler existingHandler,
                                                       Thread.UncaughtExceptionHandler addedHandler) {
        return new UncaughtExceptionHandlerWrapper(existingHandler, addedHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            addedHandler.uncaughtException(thread, ex);
        } finally {
            existingHandler.uncaughtException(thread, ex);
        }
    }
}
