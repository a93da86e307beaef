// Stand-in for the Flurry analytics SDK, which no registry serves: sessions are opened and closed
// per start/end call and every call is kept in memory and logged instead of being sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<String> records = new ArrayList<String>();
    private static String apiKey;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        openSessions++;
        record("start:" + key);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        record("end");
    }

    public static synchronized void logEvent(String eventName) {
        record("event:" + eventName);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        record("event:" + eventName + new TreeMap<String, String>(parameters));
    }

    private static void record(String line) {
        Log.i(TAG, line + " (key " + apiKey + ", open sessions " + openSessions + ")");
        records.add(line);
    }

    /** What the game reported, in order, e.g. "start:KEY", "event:level_up{param1=3}", "end". */
    public static synchronized List<String> records() {
        return new ArrayList<String>(records);
    }

    public static synchronized int openSessions() {
        return openSessions;
    }

    public static synchronized void reset() {
        records.clear();
        apiKey = null;
        openSessions = 0;
    }
}
