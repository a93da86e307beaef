// Stand-in for the Facebook SDK, which no registry serves as a plain jar: a failed dialog.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
