// Stand-in for the Facebook SDK, which no registry serves as a plain jar: the error of a Graph
// reply ({"error":{"code","type","message"}}) or of a request that could not be made.
package com.facebook;

public class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError(" + errorCode + ", " + errorType + ", " + errorMessage + ")";
    }
}
