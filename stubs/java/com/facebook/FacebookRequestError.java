// Stand-in for the Facebook SDK, which no registry serves as a plain jar: the error of a Graph
// reply ({"error":{"code","type","message"}}) or of a request that could not be made; the game
// reads only its message.
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
