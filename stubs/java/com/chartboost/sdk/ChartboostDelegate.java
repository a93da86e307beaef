// Stand-in for the Chartboost SDK, which no registry serves: the delegate an app subclasses to hear
// about its impressions. Every method does nothing unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didCacheInterstitial(String location) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didCacheMoreApps(String location) {
    }

    public void didDisplayMoreApps(String location) {
    }

    public void didDismissMoreApps(String location) {
    }

    public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
    }

    public void didCacheRewardedVideo(String location) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didDismissRewardedVideo(String location) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }
}
