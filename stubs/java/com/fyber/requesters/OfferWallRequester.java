/*
 * Stand-in for the Fyber SDK, which no registry serves: asks the stand-in server whether an offer
 * wall is available (GET <fyber.url>/offerwall, see AdRequester).
 */
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public class OfferWallRequester extends AdRequester {
    private OfferWallRequester(RequestCallback callback) {
        super(callback, AdFormat.OFFER_WALL, "offerwall");
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }
}
