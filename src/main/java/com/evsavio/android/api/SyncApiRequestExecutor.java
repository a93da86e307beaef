/*
 * Runs each task at once on the caller's thread inside a FutureTask. submitAPIRequest therefore
 * finishes the whole request, callbacks included, before it returns, and exceptions escaping a
 * task are kept in the returned Future rather than thrown.
 */
package com.evsavio.android.api;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.http.client.HttpClient;

public class SyncApiRequestExecutor extends ApiRequestExecutor {

    public SyncApiRequestExecutor(HttpClient httpClient, boolean debug) {
        super(httpClient, debug);
    }

    public SyncApiRequestExecutor(boolean debug) {
        this(null, debug);
    }

    @Override
    protected Future<?> submitTask(Runnable task) {
        FutureTask<Object> futureTask = new FutureTask<Object>(task, null);
        futureTask.run();
        return futureTask;
    }
}
