package com.evsavio.android.api;

import java.io.IOException;

/**
 * Receives the I/O error of a failed API request, an error status of the server included.
 */
public interface ExceptionHandler {
    void handleException(IOException e);
}
