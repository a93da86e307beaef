/*
 * Stand-in for the Fyber SDK, which no registry serves: why a request did not reach an answer
 * (SDK not started, fyber.url not set, network failure, HTTP error status).
 */
package com.fyber.requesters;

public class RequestError {
    private final String description;

    public RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
