/*
 * Stand-in for the Fyber SDK, which no registry serves: the answer to a virtual currency request,
 * delivered on the main thread.
 */
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
    void onSuccess(VirtualCurrencyResponse response);

    void onError(VirtualCurrencyErrorResponse error);

    void onRequestError(RequestError error);
}
