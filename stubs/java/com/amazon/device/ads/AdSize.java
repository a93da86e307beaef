// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: a banner size; SIZE_AUTO picks
// the standard 320x50 banner (in dp).
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_AUTO = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int aWidth, int aHeight) {
        width = aWidth;
        height = aHeight;
    }
}
