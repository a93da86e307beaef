// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: why an ad did not load.
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode {
        REQUEST_ERROR
    }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode aCode, String aMessage) {
        code = aCode;
        message = aMessage;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
