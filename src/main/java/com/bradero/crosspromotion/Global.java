package com.bradero.crosspromotion;

import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.gpn.DisplayController;

/**
 * Utility class for globally accessing and manipulating the SDK.
 */
public class Global {
	/**
	 * Singleton instance for CrossPromotion.
	 *
	 * This method calls CrossPromotion.instance()
	 *
	 * @return crosspromotion instance
	 */
	private static CrossPromotion getCrossPromotion() {
		// Looked up on every call, so these helpers always act on the instance current at that
		// moment, including the null implementation before initialize() or after destroy().
		return CrossPromotion.instance();
	}

	/**
	 * Returns the app-id of the current instance.
	 *
	 * @return App ID or null if there is none
	 */
	public static String getAppId() {
		return getCrossPromotion().getAppId();
	}

	/**
	 * Get the base URL of the current instance.
	 *
	 * @return base URL
	 */
	public static String getBaseURL() {
		return getCrossPromotion().baseURL();
	}

	/**
	 * Get the current loaded AdView. This may return null if there isn't any AdView in memory.
	 */
	public static InterstitialAdView getCurrentAdView() {
		return getCrossPromotion().getInterstitialAdView();
	}

	/**
	 * Gets the DisplayController of the current AdView. This may return null if there isn't any
	 * AdView or DisplayController in memory.
	 */
	public static DisplayController getCurrentDisplayController() {
		InterstitialAdView adView = getCurrentAdView();
		return adView != null ? adView.getDisplayController() : null;
	}

	/**
	 * Sets the current application ID.
	 */
	public static void setAppId(String appId) {
		// While the null implementation is in place the value is discarded, so it only takes
		// effect after initialize().
		getCrossPromotion().setAppId(appId);
	}

	/**
	 * Specifies a custom base URL for requests.
	 */
	public static void setBaseURL(String baseUrl) {
		getCrossPromotion().setBaseURL(baseUrl);
	}
}
