// Stand-in for the Chartboost SDK, which no registry serves: keeps which locations have an
// interstitial, a More Apps page or a rewarded video cached, "shows" a cached one until the back
// key dismisses it, and answers the delegate on the main thread as the SDK does. Nothing is fetched
// or drawn.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    private static final String TAG = "Chartboost";

    private static final int INTERSTITIAL = 0;
    private static final int MORE_APPS = 1;
    private static final int REWARDED_VIDEO = 2;
    // what a completed rewarded video grants
    private static final int REWARDED_VIDEO_REWARD = 10;

    private static String appId;
    private static Activity activity;
    private static ChartboostDelegate delegate;
    @SuppressWarnings("unchecked")
    private static final Set<String>[] cached = new Set[] { new HashSet<String>(), new HashSet<String>(), new HashSet<String>() };
    private static int showingType = -1;
    private static String showingLocation;

    private Chartboost() {
    }

    /**
     * anAppSignature is ignored here, whereas the real SDK uses it together with the app id to
     * authenticate the session.
     */
    public static synchronized void startWithAppId(Activity anActivity, String anAppId, String anAppSignature) {
        Log.i(TAG, "startWithAppId " + anAppId);
        activity = anActivity;
        appId = anAppId;
    }

    public static synchronized void setDelegate(ChartboostDelegate aDelegate) {
        delegate = aDelegate;
    }

    public static synchronized void onStart(Activity anActivity) {
        activity = anActivity;
    }

    public static synchronized void onResume(Activity anActivity) {
        activity = anActivity;
    }

    public static synchronized void onPause(Activity anActivity) {
    }

    public static synchronized void onStop(Activity anActivity) {
    }

    public static synchronized void onDestroy(Activity anActivity) {
        if (activity == anActivity) {
            activity = null;
        }
    }

    /** Dismisses the impression on screen, if any; true when there was one. */
    public static synchronized boolean onBackPressed() {
        if (showingType < 0) {
            return false;
        }
        final int type = showingType;
        final String location = showingLocation;
        showingType = -1;
        showingLocation = null;
        post(new Runnable() {
            public void run() {
                ChartboostDelegate d = delegate;
                if (d == null) {
                    return;
                }
                if (type == INTERSTITIAL) {
                    d.didDismissInterstitial(location);
                } else if (type == MORE_APPS) {
                    d.didDismissMoreApps(location);
                } else {
                    d.didDismissRewardedVideo(location);
                }
            }
        });
        return true;
    }

    public static void cacheInterstitial(String location) {
        cache(INTERSTITIAL, location);
    }

    public static void cacheMoreApps(String location) {
        cache(MORE_APPS, location);
    }

    public static void cacheRewardedVideo(String location) {
        cache(REWARDED_VIDEO, location);
    }

    public static synchronized boolean hasInterstitial(String location) {
        return cached[INTERSTITIAL].contains(location);
    }

    public static synchronized boolean hasMoreApps(String location) {
        return cached[MORE_APPS].contains(location);
    }

    public static synchronized boolean hasRewardedVideo(String location) {
        return cached[REWARDED_VIDEO].contains(location);
    }

    public static void showInterstitial(String location) {
        show(INTERSTITIAL, location);
    }

    public static void showMoreApps(String location) {
        show(MORE_APPS, location);
    }

    public static void showRewardedVideo(String location) {
        show(REWARDED_VIDEO, location);
    }

    private static synchronized void cache(final int type, final String location) {
        if (appId == null) {
            fail(type, location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        // A cache request succeeds at once with nothing fetched, while the real SDK downloads the
        // ad and can report a failure to load, such as NO_AD_FOUND.
        cached[type].add(location);
        post(new Runnable() {
            public void run() {
                ChartboostDelegate d = delegate;
                if (d == null) {
                    return;
                }
                if (type == INTERSTITIAL) {
                    d.didCacheInterstitial(location);
                } else if (type == MORE_APPS) {
                    d.didCacheMoreApps(location);
                } else {
                    d.didCacheRewardedVideo(location);
                }
            }
        });
    }

    // A shown impression is used up: the location must be cached again before the next show.
    private static synchronized void show(final int type, final String location) {
        if (appId == null) {
            fail(type, location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        if (activity == null) {
            // Nothing to show it on.
            fail(type, location, CBError.CBImpressionError.INTERNAL);
            return;
        }
        if (showingType >= 0) {
            fail(type, location, CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE);
            return;
        }
        if (!cached[type].remove(location)) {
            fail(type, location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        showingType = type;
        showingLocation = location;
        post(new Runnable() {
            public void run() {
                ChartboostDelegate d = delegate;
                if (d == null) {
                    return;
                }
                if (type == INTERSTITIAL) {
                    d.didDisplayInterstitial(location);
                } else if (type == MORE_APPS) {
                    d.didDisplayMoreApps(location);
                } else {
                    // The stand-in's video has no length: it is watched to the end once displayed.
                    d.didDisplayRewardedVideo(location);
                    // The reward is always this fixed 10, whereas the real SDK reports the reward
                    // configured for the app, and only after playback finishes.
                    d.didCompleteRewardedVideo(location, REWARDED_VIDEO_REWARD);
                }
            }
        });
    }

    private static void fail(final int type, final String location, final CBError.CBImpressionError error) {
        Log.i(TAG, "impression failed at " + location + ": " + error);
        post(new Runnable() {
            public void run() {
                ChartboostDelegate d = delegate;
                if (d == null) {
                    return;
                }
                if (type == INTERSTITIAL) {
                    d.didFailToLoadInterstitial(location, error);
                } else if (type == MORE_APPS) {
                    d.didFailToLoadMoreApps(location, error);
                } else {
                    d.didFailToLoadRewardedVideo(location, error);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static synchronized void reset() {
        appId = null;
        activity = null;
        delegate = null;
        for (Set<String> s : cached) {
            s.clear();
        }
        showingType = -1;
        showingLocation = null;
    }
}
