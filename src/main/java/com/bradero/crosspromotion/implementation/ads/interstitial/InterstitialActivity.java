package com.bradero.crosspromotion.implementation.ads.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bradero.crosspromotion.Global;
import com.bradero.crosspromotion.implementation.gpn.DisplayController;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationObserver;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

/**
 * Shows the current interstitial (Global.getCurrentAdView()) full screen until it is closed.
 */
public class InterstitialActivity extends Activity {
	private static final String CLOSED_NOTIFICATION = "com.bradero.InterstitialClosed";

	private InterstitialAdView adView;

	private final NotificationObserver closedObserver = new NotificationObserver() {
		@Override
		public void onNotification(String name, Object info) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adView = Global.getCurrentAdView();
		if (adView == null) {
			finish();
			return;
		}

		// The view may still sit in an earlier interstitial activity that has not been destroyed yet.
		if (adView.getParent() instanceof ViewGroup) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		setContentView(adView);
		NotificationService.instance().addObserver(closedObserver, CLOSED_NOTIFICATION);
	}

	@Override
	public void onBackPressed() {
		final DisplayController displayController = Global.getCurrentDisplayController();
		if (displayController != null) {
			displayController.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		NotificationService.instance().removeObserver(closedObserver, CLOSED_NOTIFICATION);
		// Only this activity's own content lets go of the view; a newer activity may hold it now.
		if (adView != null && adView.getParent() == findViewById(android.R.id.content)) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		super.onDestroy();
	}
}
