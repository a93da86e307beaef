// Stand-in for the Facebook SDK, which no registry serves as a plain jar: a dialog's outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
