/*
 * Stand-in for the Fyber SDK, which no registry serves: asks the stand-in server for the coins
 * earned since the last ask (GET <fyber.url>/vcs -> 200 {"delta_of_coins": N}). The callback gets
 * onSuccess only when N is not 0 (a choice of this stand-in, so that polling with nothing earned
 * reports nothing), onError on an HTTP error status, onRequestError when no answer can be had.
 */
package com.fyber.requesters;

import android.content.Context;
import android.widget.Toast;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.utils.FyberLogger;

import org.json.JSONObject;

public class VirtualCurrencyRequester {
    private final VirtualCurrencyCallback callback;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    /** Runs on a requester's worker thread. */
    void ask(final Context context) {
        try {
            StandInServer.Reply reply = StandInServer.get("vcs");
            if (reply.status == 200) {
                final double delta = new JSONObject(reply.body).getDouble("delta_of_coins");
                if (delta == 0) {
                    return;
                }
                StandInServer.onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Fyber fyber = Fyber.started();
                        if (fyber != null && fyber.settings().isNotifyUserOnReward()) {
                            Toast.makeText(context, "You earned " + delta + " coins", Toast.LENGTH_SHORT).show();
                        }
                        callback.onSuccess(new VirtualCurrencyResponse(delta));
                    }
                });
            } else {
                final VirtualCurrencyErrorResponse error = new VirtualCurrencyErrorResponse();
                StandInServer.onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        } catch (Exception e) {
            FyberLogger.log(FyberLogger.Level.ERROR, "VirtualCurrencyRequester", "request failed", e);
            final RequestError error = new RequestError(String.valueOf(e.getMessage()));
            StandInServer.onMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onRequestError(error);
                }
            });
        }
    }
}
