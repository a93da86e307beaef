package com.evsavio.android.util;

import android.util.Log;

/**
 * A task whose errors are logged under the given tag instead of ending the thread that runs it.
 */
public abstract class ExceptionLoggingRunnable implements Runnable {

    private final String logTag;

    protected ExceptionLoggingRunnable(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public final void run() {
        try {
            runWithErrors();
        } catch (Throwable t) {
            Log.e(logTag, "Error in background task", t);
        }
    }

    public abstract void runWithErrors() throws Exception;
}
