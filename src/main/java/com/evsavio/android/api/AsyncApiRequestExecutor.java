/*
 * Runs request tasks on an ExecutorService, by default one created by
 * ThreadUtils.createFixedThreadPool with an argument of 1, so the handlers and onComplete run on
 * that pool's threads. shutdown first closes the HTTP connections and then stops the pool.
 */
package com.evsavio.android.api;

import com.evsavio.android.util.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;

public class AsyncApiRequestExecutor extends ApiRequestExecutor {

    private final ExecutorService executor;

    public AsyncApiRequestExecutor(ExecutorService executor,
                                   HttpClient httpClient,
                                   boolean debug) {
        super(httpClient, debug);
        this.executor = (executor == null ?
                ThreadUtils.createFixedThreadPool(1,
                        "AsyncApiRequestExecutor") :
                executor);
    }

    public AsyncApiRequestExecutor(boolean debug) {
        this (null, null, debug);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // shutdownNow also discards tasks still queued, so their onComplete callbacks never run.
        executor.shutdownNow();
    }

    @Override
    protected Future<?> submitTask(Runnable task) {
        return executor.submit(task);
    }
}
