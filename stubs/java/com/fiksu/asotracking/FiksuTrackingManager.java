// Stand-in for the Fiksu tracking SDK, which no registry serves: once initialized with the
// application, each upload is kept in memory (with the client id set at that time) and logged
// instead of being sent; uploads before initialize are dropped, as the SDK has no app to report for.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FiksuTrackingManager {
    private static final String TAG = "FiksuTrackingManager";

    public enum PurchaseEvent {
        EVENT1, EVENT2, EVENT3, EVENT4, EVENT5
    }

    public enum RegistrationEvent {
        EVENT1, EVENT2, EVENT3
    }

    private static Application application;
    private static String clientId;
    private static final List<String> uploads = new ArrayList<String>();

    private FiksuTrackingManager() {
    }

    public static synchronized void initialize(Application anApplication) {
        application = anApplication;
        Log.i(TAG, "initialized for " + anApplication.getPackageName());
    }

    public static synchronized void setClientId(Context context, String aClientId) {
        clientId = aClientId;
    }

    public static void uploadCustomEvent(Context context) {
        upload("custom");
    }

    public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
        upload("purchase " + event + " " + price + " " + currency);
    }

    public static void uploadRegistration(Context context, RegistrationEvent event) {
        upload("registration " + event);
    }

    private static synchronized void upload(String event) {
        if (application == null) {
            Log.w(TAG, "not initialized, dropped: " + event);
            return;
        }
        String line = event + " client=" + clientId;
        Log.i(TAG, "upload " + line);
        uploads.add(line);
    }

    /** What was uploaded, in order, e.g. "purchase EVENT2 1.99 USD client=u1". */
    public static synchronized List<String> uploads() {
        return new ArrayList<String>(uploads);
    }

    public static synchronized void reset() {
        application = null;
        clientId = null;
        uploads.clear();
    }
}
