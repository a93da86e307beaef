// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: what an AdLayout tells its owner.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(AdLayout view, AdProperties adProperties);

    void onAdFailedToLoad(AdLayout view, AdError error);

    void onAdExpanded(AdLayout view);

    void onAdCollapsed(AdLayout view);
}
