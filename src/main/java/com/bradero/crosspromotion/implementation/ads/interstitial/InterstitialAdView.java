package com.bradero.crosspromotion.implementation.ads.interstitial;

import android.content.Context;

import com.bradero.crosspromotion.implementation.gpn.HtmlAdView;

/**
 * An HTML ad shown full screen by InterstitialActivity. It reports the page's load, failure and
 * leaving the application to its listener.
 */
public class InterstitialAdView extends HtmlAdView {
	private final InterstitialAdViewListener listener;

	public InterstitialAdView(Context context, InterstitialAdViewListener listener) {
		super(context);
		if (listener == null) {
			throw new NullPointerException("listener is null");
		}
		this.listener = listener;
	}

	@Override
	protected void onAdPageLoad() {
		listener.onInterstitialAdReceive(this);
	}

	@Override
	public void onAdPageFail(Throwable error) {
		listener.onInterstitialAdFail(this, error);
	}

	@Override
	public void onAdLeaveApplication() {
		listener.onInterstitialAdLeaveApplication(this);
	}

	/**
	 * Result of CrossPromotion.present().
	 */
	public enum InterstitialResult {
		/** The interstitial activity was started. */
		Presented,
		/** No interstitial has been received yet, or the current one is already presented. */
		NotReady,
		/** Nothing could be presented: no activity, or the SDK is not initialized. */
		NotPresented
	}
}
