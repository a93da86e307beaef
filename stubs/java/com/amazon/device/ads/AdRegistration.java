// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: the app-wide settings an
// AdLayout reads when it loads (the app key; test ads).
package com.amazon.device.ads;

import android.util.Log;

public final class AdRegistration {
    private static String appKey;
    private static boolean testing;
    private static boolean logging;

    private AdRegistration() {
    }

    public static synchronized void setAppKey(String key) {
        appKey = key;
    }

    public static synchronized void enableTesting(boolean enable) {
        testing = enable;
    }

    public static synchronized void enableLogging(boolean enable) {
        logging = enable;
    }

    static synchronized String appKey() {
        return appKey;
    }

    static synchronized boolean isTesting() {
        return testing;
    }

    static synchronized void log(String message) {
        if (logging) {
            Log.i("AmazonAds", message);
        }
    }
}
