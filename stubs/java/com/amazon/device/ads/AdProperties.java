// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: what kind of ad was loaded.
package com.amazon.device.ads;

public class AdProperties {
    public enum AdType {
        IMAGE_BANNER
    }

    private final AdType adType;

    AdProperties(AdType anAdType) {
        adType = anAdType;
    }

    public AdType getAdType() {
        return adType;
    }
}
