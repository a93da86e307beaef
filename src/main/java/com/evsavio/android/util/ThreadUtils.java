/*
 * Helpers for checking the main thread, naming and starting daemon worker threads, and handing
 * threads to a caller-supplied instrumenter. runOnBackgroundThread queues tasks on one static
 * single-thread pool, created when the class loads and shared by every caller, so the tasks run
 * one after another.
 */
package com.evsavio.android.util;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    public static interface ThreadInstrumenter {
        void instrumentThread(Thread thread);
    }

    public static interface UncaughtExceptionHandlerFactory {
        Thread.UncaughtExceptionHandler newUncaughtExceptionHandler();
    }

    /**
     * Runs background tasks one at a time, in the order they were given.
     */
    private static final ExecutorService backgroundExecutor = createFixedThreadPool(1, "ThreadUtils-background");

    public static void assertExecutingOnMainThread() {
        // A thread with no looper gets null from myLooper, which never equals the main looper, so
        // the check throws there too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    /**
     * A pool of n daemon threads named name-1, name-2, ...
     */
    public static ExecutorService createFixedThreadPool(int n, final String name) {
        return Executors.newFixedThreadPool(n, new ThreadFactory() {
            // Each pool has its own counter, so thread numbers start at 1 for every name.
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                // Daemon threads don't keep the process alive once all other threads have ended.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static void instrumentAllThreads(ThreadInstrumenter instrumenter) {
        // getAllStackTraces gives the threads alive at the moment of the call; threads started
        // later are not instrumented.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            instrumenter.instrumentThread(thread);
        }
    }

    public static void instrumentMainThread(ThreadInstrumenter instrumenter) {
        instrumenter.instrumentThread(Looper.getMainLooper().getThread());
    }

    public static boolean isMainThread(Thread thread) {
        return thread == Looper.getMainLooper().getThread();
    }

    public static void runOnBackgroundThread(Runnable task) {
        backgroundExecutor.execute(task);
    }
}
