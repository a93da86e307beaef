// Stand-in for the Chartboost SDK, which no registry serves: the error kinds its delegate receives.
package com.chartboost.sdk.Model;

public final class CBError {
    private CBError() {
    }

    public enum CBImpressionError {
        INTERNAL,
        SESSION_NOT_STARTED,
        NO_AD_FOUND,
        IMPRESSION_ALREADY_VISIBLE
    }
}
