package com.evsavio.android.api;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Receives the response of an HTTP request.
 */
public interface HttpResponseHandler {
    void handleResponse(HttpResponse response) throws IOException;
}
