package com.bradero.crosspromotion.implementation;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;
import com.bradero.crosspromotion.implementation.timers.Timer;
import com.bradero.crosspromotion.implementation.timers.TimerGroup;
import com.bradero.crosspromotion.implementation.utils.ForegroundChecker;
import com.bradero.crosspromotion.implementation.utils.JSONUtils;
import com.bradero.crosspromotion.implementation.utils.Log;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationObserver;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The working CrossPromotion. While requesting, it keeps one interstitial: it fetches the ad page
 * from "&lt;baseURL&gt;/interstitial?app_id=&lt;appId&gt;" on a background thread and loads it
 * into an InterstitialAdView; the ad counts as received when the page has loaded. After a failure
 * the next request waits REQUEST_RETRY_DELAY_MILLIS, and after a close the next ad is requested at
 * once. Requests wait while the application is in the background. All other work runs on the main
 * thread.
 */
public class CrossPromotionImpl extends CrossPromotion {
	/**
	 * System property with the default base URL of the ad server; Global.setBaseURL() overrides it.
	 */
	public static final String BASE_URL_PROPERTY = "crosspromotion.url";

	private static final String CLOSED_NOTIFICATION = "com.bradero.InterstitialClosed";
	private static final String SUSPEND_RESUME_NOTIFICATION = "com.bradero.SuspendResumeNotification";
	private static final long REQUEST_RETRY_DELAY_MILLIS = 30000;
	private static final long FOREGROUND_CHECK_DELAY_MILLIS = 1000;
	private static final int TIMEOUT_MILLIS = 15000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TimerGroup timerGroup = new TimerGroup();
	private String appId;
	private String baseUrl;
	private InterstitialAdViewListener listener;
	private ForegroundChecker foregroundChecker;
	private Timer requestTimer;
	private boolean requesting;
	private boolean loading;
	private boolean suspended;
	private InterstitialAdView adView;
	private boolean adReady;
	private boolean adPresented;

	private final NotificationObserver observer = new NotificationObserver() {
		@Override
		public void onNotification(String name, Object info) {
			if (CLOSED_NOTIFICATION.equals(name)) {
				onDisplayClosed(info);
			} else if (SUSPEND_RESUME_NOTIFICATION.equals(name)) {
				onForegroundChanged(Boolean.TRUE.equals(info));
			}
		}
	};

	/**
	 * Bookkeeping for the events of the current view; each one is then passed to the listener.
	 */
	private final InterstitialAdViewListener viewListener = new InterstitialAdViewListener() {
		@Override
		public void onInterstitialAdReceive(InterstitialAdView view) {
			// Later page loads of the same view (or a view already dropped) are not a new ad.
			if (view != adView || adReady) {
				return;
			}
			loading = false;
			adReady = true;
			Log.d("Interstitial received");
			listener.onInterstitialAdReceive(view);
		}

		@Override
		public void onInterstitialAdFail(InterstitialAdView view, Throwable error) {
			if (view != null && view != adView) {
				return;
			}
			Log.w("Interstitial failed: %s", error);
			// A presented ad stays until it is closed; the close requests the next one.
			if (view == null || !adPresented) {
				loading = false;
				dropAdView();
				// Scheduled before the listener hears of it, so a request it makes at once waits for
				// this retry.
				scheduleRequest(REQUEST_RETRY_DELAY_MILLIS);
			}
			listener.onInterstitialAdFail(view, error);
		}

		@Override
		public void onInterstitialAdClose(InterstitialAdView view) {
			listener.onInterstitialAdClose(view);
		}

		@Override
		public void onInterstitialAdLeaveApplication(InterstitialAdView view) {
			listener.onInterstitialAdLeaveApplication(view);
		}

		@Override
		public void onInterstitialAdOpen(InterstitialAdView view) {
			listener.onInterstitialAdOpen(view);
		}

		@Override
		public Map<String, Object> createInterstitialAdParams() {
			return listener.createInterstitialAdParams();
		}
	};

	public CrossPromotionImpl(Context context, String appId) {
		this.context = context.getApplicationContext();
		this.appId = appId;
		this.baseUrl = System.getProperty(BASE_URL_PROPERTY);
		NotificationService.instance().addObservers(observer, CLOSED_NOTIFICATION, SUSPEND_RESUME_NOTIFICATION);
	}

	@Override
	protected String baseURL() {
		return baseUrl;
	}

	@Override
	protected void destroyInstance() {
		stopRequestingInterstitials();
		NotificationService.instance().removeObservers(observer, CLOSED_NOTIFICATION, SUSPEND_RESUME_NOTIFICATION);
		dropAdView();
	}

	@Override
	protected String getAppId() {
		return appId;
	}

	@Override
	protected InterstitialAdView getInterstitialAdView() {
		return adView;
	}

	@Override
	protected boolean isNull() {
		return false;
	}

	@Override
	public InterstitialAdView.InterstitialResult present(Activity activity, Map<String, Object> properties) {
		if (activity == null) {
			return InterstitialAdView.InterstitialResult.NotPresented;
		}
		if (adView == null || !adReady || adPresented) {
			return InterstitialAdView.InterstitialResult.NotReady;
		}

		adView.getDisplayController().present(activity);
		adPresented = true;
		viewListener.onInterstitialAdOpen(adView);
		return InterstitialAdView.InterstitialResult.Presented;
	}

	@Override
	protected void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	protected void setBaseURL(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Calling it again while requesting only replaces the listener: a pending retry keeps its delay.
	 */
	@Override
	public void startRequestingInterstitials(InterstitialAdViewListener listener) {
		if (listener == null) {
			throw new NullPointerException("listener is null");
		}
		this.listener = listener;
		if (!requesting) {
			requesting = true;
			foregroundChecker = new ForegroundChecker(context, FOREGROUND_CHECK_DELAY_MILLIS);
			foregroundChecker.start();
		}
		scheduleRequest(0);
	}

	@Override
	public void stopRequestingInterstitials() {
		requesting = false;
		timerGroup.cancelAll();
		requestTimer = null;
		if (foregroundChecker != null) {
			foregroundChecker.stop();
			foregroundChecker = null;
		}
	}

	private void dropAdView() {
		final InterstitialAdView view = adView;
		adView = null;
		adReady = false;
		adPresented = false;
		if (view != null) {
			// Destroyed after the current command or notification has run to its end.
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.destroy();
				}
			});
		}
	}

	private void onDisplayClosed(Object displayController) {
		if (adView == null || adView.getDisplayController() != displayController) {
			return;
		}
		final InterstitialAdView view = adView;
		dropAdView();
		viewListener.onInterstitialAdClose(view);
		scheduleRequest(0);
	}

	private void onForegroundChanged(boolean foreground) {
		suspended = !foreground;
		if (suspended) {
			Log.d("Requests suspended");
			timerGroup.suspendAll();
		} else {
			Log.d("Requests resumed");
			timerGroup.resumeAll();
		}
	}

	/**
	 * Requests an ad after delayMillis unless one is held, loading, or already scheduled.
	 */
	private void scheduleRequest(long delayMillis) {
		if (!requesting || loading || adView != null || requestTimer != null) {
			return;
		}
		requestTimer = new Timer(delayMillis, new Runnable() {
			@Override
			public void run() {
				requestTimer = null;
				request();
			}
		}, false, "CP-request");
		requestTimer.setGroup(timerGroup);
		requestTimer.schedule();
		if (suspended) {
			requestTimer.suspend();
		}
	}

	private void request() {
		if (!requesting || loading || adView != null) {
			return;
		}
		loading = true;

		final String base = baseUrl;
		Uri.Builder builder = Uri.parse(base != null ? base : "").buildUpon()
				.appendPath("interstitial")
				.appendQueryParameter("app_id", appId);
		final Map<String, Object> params = viewListener.createInterstitialAdParams();
		final String paramsJson = params != null ? JSONUtils.toString(params) : null;
		if (paramsJson != null) {
			builder.appendQueryParameter("params", paramsJson);
		}
		final String url = builder.build().toString();
		Log.d("Request interstitial: %s", url);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String html = null;
				Exception error = null;
				try {
					html = fetch(url);
				} catch (Exception e) {
					error = e;
				}
				final String page = html;
				final Exception failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPageFetched(url, page, failure);
					}
				});
			}
		}, "CP-request").start();
	}

	private void onPageFetched(String url, String html, Exception error) {
		if (!requesting) {
			// Stopped meanwhile: the answer is dropped.
			loading = false;
			return;
		}
		if (error != null) {
			viewListener.onInterstitialAdFail(null, error);
			return;
		}
		adView = new InterstitialAdView(context, viewListener);
		adView.loadHtml(url, html);
	}

	/**
	 * GET on the ad server; anything but a 200 with a page is an error.
	 */
	private static String fetch(String url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			final int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("No interstitial: HTTP " + status);
			}
			final InputStream in = connection.getInputStream();
			final String html = IOUtils.toString(in, StandardCharsets.UTF_8);
			in.close();
			if (html.length() == 0) {
				throw new IOException("No interstitial: empty page");
			}
			return html;
		} finally {
			connection.disconnect();
		}
	}
}
