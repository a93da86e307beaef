package com.evsavio.android.util;

public class PeriodicTask {

    /**
     * Whether at least interval milliseconds lie between since and now (both from the same clock).
     */
    public static boolean timeHasElapsed(long now, long since, long interval) {
        return now - since >= interval;
    }
}
