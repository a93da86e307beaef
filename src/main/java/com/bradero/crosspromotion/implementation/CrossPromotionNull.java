package com.bradero.crosspromotion.implementation;

import android.app.Activity;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.util.Map;

public class CrossPromotionNull extends CrossPromotion {
	@Override
	public String baseURL() {
		return null;
	}

	@Override
	protected String getAppId() {
		return null;
	}

	@Override
	protected InterstitialAdView getInterstitialAdView() {
		return null;
	}

	@Override
	protected boolean isNull() {
		// True is what makes isInitialized() report false and lets initialize() replace this
		// instance.
		return true;
	}

	@Override
	public InterstitialAdView.InterstitialResult present(Activity activity, Map<String, Object> properties) {
		// Returns a result rather than null, so callers can always inspect why nothing showed.
		return InterstitialAdView.InterstitialResult.NotPresented;
	}

	@Override
	protected void setAppId(String appId) {
	}

	@Override
	public void setBaseURL(String baseUrl) {
	}

	@Override
	public void startRequestingInterstitials(InterstitialAdViewListener listener) {
	}

	@Override
	public void stopRequestingInterstitials() {
	}
}
