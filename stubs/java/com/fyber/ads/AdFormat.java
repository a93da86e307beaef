/*
 * Stand-in for the Fyber SDK, which no registry serves: the ad formats its requesters ask for.
 */
package com.fyber.ads;

public enum AdFormat {
    OFFER_WALL,
    REWARDED_VIDEO
}
