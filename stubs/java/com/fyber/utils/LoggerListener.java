/*
 * Stand-in for the Fyber SDK, which no registry serves: receives the SDK's log lines while logging
 * is enabled (FyberLogger).
 */
package com.fyber.utils;

public interface LoggerListener {
    void log(FyberLogger.Level logLevel, String source, String message, Exception exception);
}
