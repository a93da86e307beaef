/*
 * Stand-in for the Fyber SDK, which no registry serves: what the offer wall and rewarded video
 * requesters share. The stand-in server answers <fyber.url>/<path> with 200 {"ad_id": ".."} (an ad
 * is available: the callback gets an intent for com.fyber.ads.AdActivity), 204 (no ad), or an HTTP
 * error status (a request error).
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.ads.AdActivity;
import com.fyber.ads.AdFormat;
import com.fyber.utils.FyberLogger;

import org.json.JSONObject;

abstract class AdRequester {
    private final RequestCallback callback;
    private final AdFormat format;
    private final String path;

    AdRequester(RequestCallback callback, AdFormat format, String path) {
        this.callback = callback;
        this.format = format;
        this.path = path;
    }

    public void request(Context context) {
        final Context appContext = context.getApplicationContext();
        StandInServer.inBackground(new Runnable() {
            @Override
            public void run() {
                askForAd(appContext);
                afterAd(appContext);
            }
        });
    }

    /** Runs on the worker thread after the ad answer was posted. */
    void afterAd(Context context) {
    }

    private void askForAd(Context context) {
        try {
            StandInServer.Reply reply = StandInServer.get(path);
            if (reply.status == 200) {
                final Intent intent = new Intent(context, AdActivity.class)
                        .putExtra(AdActivity.EXTRA_FORMAT, format.name())
                        .putExtra(AdActivity.EXTRA_AD_ID, new JSONObject(reply.body).getString("ad_id"));
                StandInServer.onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdAvailable(intent);
                    }
                });
            } else if (reply.status == 204) {
                StandInServer.onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdNotAvailable(format);
                    }
                });
            } else {
                postError("HTTP " + reply.status + " " + reply.body);
            }
        } catch (Exception e) {
            FyberLogger.log(FyberLogger.Level.ERROR, "AdRequester", format + " request failed", e);
            postError(String.valueOf(e.getMessage()));
        }
    }

    private void postError(String description) {
        final RequestError error = new RequestError(description);
        StandInServer.onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onRequestError(error);
            }
        });
    }
}
