package com.bradero.crosspromotion.implementation.ads.interstitial;

import java.util.Map;

/**
 * Hears what happens to the interstitials requested with
 * CrossPromotion.startRequestingInterstitials(). Called on the main thread.
 */
public interface InterstitialAdViewListener {
	void onInterstitialAdReceive(InterstitialAdView interstitialAdView);

	/**
	 * @param interstitialAdView the failed view, or null if the request failed before a view existed.
	 */
	void onInterstitialAdFail(InterstitialAdView interstitialAdView, Throwable error);

	void onInterstitialAdClose(InterstitialAdView interstitialAdView);

	void onInterstitialAdLeaveApplication(InterstitialAdView interstitialAdView);

	void onInterstitialAdOpen(InterstitialAdView interstitialAdView);

	/**
	 * @return extra parameters sent with each request, or null for none.
	 */
	Map<String, Object> createInterstitialAdParams();
}
