// Stand-in for the Tapjoy SDK, which no registry serves: one connected instance keeps the user's
// point balance in memory (award adds, spend takes away or refuses when the balance is too low),
// remembers the user id and completed actions, and opens the offer wall as an Intent with the action
// SHOW_OFFERS_ACTION. Answers reach the notifiers on the main thread, as the SDK's do.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";
    public static final String SHOW_OFFERS_ACTION = "com.tapjoy.SHOW_OFFERS";
    public static final String CURRENCY_NAME = "Tap Points";

    private static TapjoyConnect instance;

    private Context context;
    private final String appId;
    private String userId;
    private final List<String> completedActions = new ArrayList<String>();
    private int points;

    private TapjoyConnect(Context aContext, String anAppId) {
        context = aContext;
        appId = anAppId;
    }

    /** Connects once; later calls only hand over the current context. */
    public static synchronized void requestTapjoyConnect(Context aContext, String anAppId, String aSecretKey) {
        // aSecretKey is ignored here and nothing reaches a server, whereas the SDK uses its key in
        // its requests to Tapjoy's servers.
        if (instance == null) {
            Log.i(TAG, "connected as " + anAppId);
            instance = new TapjoyConnect(aContext, anAppId);
        } else {
            instance.context = aContext;
        }
    }

    /** Null until requestTapjoyConnect has run. */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public synchronized void setUserID(String aUserId) {
        userId = aUserId;
    }

    public synchronized void actionComplete(String actionId) {
        Log.i(TAG, "action complete: " + actionId + " (user " + userId + ")");
        completedActions.add(actionId);
    }

    public void showOffers() {
        showOffersWithCurrencyID(null, false);
    }

    public synchronized void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
        Intent intent = new Intent(SHOW_OFFERS_ACTION);
        intent.putExtra("app_id", appId);
        intent.putExtra("user_id", userId);
        intent.putExtra("currency_id", currencyId);
        intent.putExtra("currency_selector", enableCurrencySelector);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void awardTapPoints(int amount, final TapjoyAwardPointsNotifier notifier) {
        final int total;
        synchronized (this) {
            if (amount < 0) {
                post(new Runnable() {
                    public void run() {
                        notifier.getAwardPointsResponseFailed("Invalid amount");
                    }
                });
                return;
            }
            points += amount;
            total = points;
        }
        post(new Runnable() {
            public void run() {
                notifier.getAwardPointsResponse(CURRENCY_NAME, total);
            }
        });
    }

    public void spendTapPoints(int amount, final TapjoySpendPointsNotifier notifier) {
        final int total;
        synchronized (this) {
            if (amount < 0 || amount > points) {
                final String error = amount < 0 ? "Invalid amount" : "Balance too low";
                post(new Runnable() {
                    public void run() {
                        notifier.getSpendPointsResponseFailed(error);
                    }
                });
                return;
            }
            points -= amount;
            total = points;
        }
        post(new Runnable() {
            public void run() {
                notifier.getSpendPointsResponse(CURRENCY_NAME, total);
            }
        });
    }

    /**
     * The balance is read locally, so getUpdatePointsFailed is never called here; the SDK calls it
     * when its server request fails.
     */
    public void getTapPoints(final TapjoyNotifier notifier) {
        final int total;
        synchronized (this) {
            total = points;
        }
        post(new Runnable() {
            public void run() {
                notifier.getUpdatePoints(CURRENCY_NAME, total);
            }
        });
    }

    public void appResume() {
    }

    public void appPause() {
    }

    /**
     * A new main-looper Handler for each answer means notifiers run after the caller returns, even
     * when the balance is refused.
     */
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public synchronized String getUserID() {
        return userId;
    }

    public synchronized List<String> completedActions() {
        return new ArrayList<String>(completedActions);
    }

    /** Forgets the connection and its balance. */
    public static synchronized void reset() {
        instance = null;
    }
}
