package com.bradero.crosspromotion;

import android.app.Activity;
import android.content.Context;

import com.bradero.crosspromotion.implementation.CrossPromotionImpl;
import com.bradero.crosspromotion.implementation.CrossPromotionNull;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;
import com.bradero.crosspromotion.implementation.utils.Debug;
import com.bradero.crosspromotion.implementation.utils.Log;

import java.util.Map;

/**
 * Interface for a crosspromotion implementation.
 *
 */
public abstract class CrossPromotion {
	/**
	 * Instance of the Crosspromotion system. It defaults to the "null" implementation.
	 */
	private static CrossPromotion instance = new CrossPromotionNull();

	/**
	 * Destroys the current CrossPromotion instance and sets instance() to the null implementation.
	 * Calling initialize() after this is possible.
	 */
	public static void destroy() {
		Debug.assertNotNull(instance, "instance");
		// Destroying the null implementation is a no-op, so calling destroy() twice or before
		// initialize() does nothing.
		if (instance != null && !instance.isNull()) {
			try {
				instance.destroyInstance();
				// The reset happens only after destroyInstance() returns; if it throws, the old
				// instance stays in place and isInitialized() still reports true.
				instance = new CrossPromotionNull();
				Log.i("Destroyed");
			}
			catch (Exception ex) {
				// Errors are logged, not rethrown, so destroy() never passes an exception to its
				// caller.
				Log.logException(ex, "Error while destroying instance");
			}
		}
	}

	/**
	 * Initializes CrossPromotion instance().
	 *
	 * @param context your application context is recommended, since this will be the context
	 * stored in the instance.
	 * @param appId A non-null string identifying your application.
	 */
	public static void initialize(Context context, String appId) {
		// Arguments are checked before instance is replaced, so a rejected call leaves the current
		// instance untouched.
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		if (appId == null) {
			throw new NullPointerException("appId is null");
		}
		// If instance wasn't the NULL implementation then you must consider the library already
		// initialized.
		Debug.assertion(instance.isNull());
		instance = new CrossPromotionImpl(context, appId);
		Log.i("Initialized with app id: %s", appId);
	}

	/**
	 * Access to the CrossPromotion singleton
	 */
	public static CrossPromotion instance() {
		// Only non-null objects are ever assigned to instance, so callers can use the result
		// without a null check; before initialize() it is the null implementation.
		return instance;
	}

	/**
	 * @return true if the current instance is not the null implementation.
	 */
	public static boolean isInitialized() {
		return null != instance && !instance.isNull();
	}

	protected abstract String baseURL();

	/**
	 * Disconnects the current implementation from any resource it holds.
	 */
	protected void destroyInstance() {
	}

	/**
	 * Should return the crosspromotion app id.
	 */
	protected abstract String getAppId();

	/**
	 * Returns the current interstitial view.
	 *
	 * @return the current InterstitialAdView, or null if there is none.
	 */
	protected abstract InterstitialAdView getInterstitialAdView();

	/**
	 * @return true if this instance is a null implementation.
	 */
	protected abstract boolean isNull();

	/**
	 * Presents the current crosspromotion interstitial if any.
	 *
	 * @param activity Current (foreground) activity
	 * @return Whether the interstitial was presented and if not, why not.
	 */
	public InterstitialAdView.InterstitialResult present(Activity activity) {
		// Passes null properties, so every present(Activity, Map) implementation must accept a
		// null map.
		return present(activity, null);
	}

	/**
	 * Presents the current crosspromotion interstitial if any.
	 *
	 * @param activity Current (foreground) activity
	 * @return Whether the interstitial was presented and if not, why not.
	 */
	public abstract InterstitialAdView.InterstitialResult present(
		Activity activity, Map<String, Object> properties
	);

	/**
	 * Sets the application ID.
	 */
	protected abstract void setAppId(String appId);

	/**
	 * Specifies a custom base URL for requests.
	 */
	protected abstract void setBaseURL(String baseUrl);

	/**
	 * Indicates the SDK to start requesting interstitials in the background.
	 *
	 * @param listener Interstitial ad-view listener.
	 */
	public abstract void startRequestingInterstitials(InterstitialAdViewListener listener);

	/**
	 * Stops requesting interstitials in the background.
	 */
	public abstract void stopRequestingInterstitials();
}
