/*
 * Stand-in for the Fyber SDK, which no registry serves: asks the stand-in server whether a rewarded
 * video is available (GET <fyber.url>/video, see AdRequester); with a virtual currency requester
 * attached, the same request then asks for the coins earned.
 */
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester extends AdRequester {
    private VirtualCurrencyRequester virtualCurrencyRequester;

    private RewardedVideoRequester(RequestCallback callback) {
        super(callback, AdFormat.REWARDED_VIDEO, "video");
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
        virtualCurrencyRequester = requester;
        return this;
    }

    @Override
    void afterAd(Context context) {
        if (virtualCurrencyRequester != null) {
            virtualCurrencyRequester.ask(context);
        }
    }
}
