// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: the options of one ad request
// (the game sets none).
package com.amazon.device.ads;

public class AdTargetingOptions {
    public AdTargetingOptions() {
    }
}
