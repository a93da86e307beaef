package com.evsavio.android;

import android.content.Context;
import android.content.Intent;

/**
 * The SDK's entry points for the app.
 */
public class EvsaVio {

    /**
     * Starts the SDK for the application of the given context, with the app's id (sent to the API
     * in the authorization header); debug logs every request and answer. Later calls keep the
     * running instance.
     */
    public static void initialize(Context context, String appId, boolean debug) {
        PCSingleton.initialize(context.getApplicationContext(), appId, debug);
    }

    public static boolean isInitialized() {
        return PCSingleton.getInstance() != null;
    }

    /**
     * The intent that shows the pending opt-in prompt, or null if there is none.
     */
    public static Intent getPendingNotificationIntent() {
        return PCSingleton.getInstance().getPendingNotificationIntent();
    }

    /**
     * Opens the shop page in the rewards activity.
     */
    public static void openShop() {
        PCSingleton.getInstance().openShop();
    }

    /**
     * Sends the reward of amount of rewardId to the API.
     */
    public static void grantReward(String rewardId, int amount) {
        PCSingleton.getInstance().grantReward(rewardId, amount);
    }
}
