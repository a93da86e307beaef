package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

/**
 * Wraps the static Chartboost SDK. It forwards Activity lifecycle calls to it and reports every
 * delegate event to native code through onChartboostEvent.
 */
public class RSUtilsChartboost implements IRSUtilsManagedService {

	private Activity mRefActivity;
	private static String TAG = "RSUtilsChartboost";
	private String mAppId = null;
	private String mAppSignature = null;
	private boolean mInitialized = false;
	private RSUtilsChartboostDelegate mDelegate;
	
	public RSUtilsChartboost(String appId, String appSignature) {
		
		mAppId = appId;
		mAppSignature = appSignature;
		mInitialized = false;
	}
	
    // Chartboost delegate impl
    private class RSUtilsChartboostDelegate extends ChartboostDelegate {
    	
    	/**
    	 * The tens digit gives the ad type and the units digit gives the event. Interstitial is
    	 * 1–4, More Apps 11–14, and rewarded video 21–25, where 24 is completion. For example, 23
    	 * means a rewarded video failed to load. Native code must use the same numbers.
    	 */
    	private final int Chartboost_didDisplayInterstitial = 1;
    	private final int Chartboost_didCacheInterstitial = 2;
    	private final int Chartboost_didFailToLoadInterstitial = 3;
    	private final int Chartboost_didDismissInterstitial = 4;
    	private final int Chartboost_didDisplayMoreApps = 11;
    	private final int Chartboost_didCacheMoreApps = 12;
    	private final int Chartboost_didFailToLoadMoreApps = 13;
    	private final int Chartboost_didDismissMoreApps = 14;
    	private final int Chartboost_didDisplayRewardedVideo = 21;
    	private final int Chartboost_didCacheRewardedVideo = 22;
    	private final int Chartboost_didFailToLoadRewardedVideo = 23;
    	private final int Chartboost_didCompleteRewardedVideo = 24;
    	private final int Chartboost_didDismissRewardedVideo = 25;
    	
    	/**
    	 * Called after an interstitial has been displayed on the screen.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didDisplayInterstitial(String location) {
    		onChartboostEvent(Chartboost_didDisplayInterstitial, location, null, 0);
    	}

    	/**
    	 * Called after an interstitial has been loaded from the Chartboost API
    	 * servers and cached locally.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didCacheInterstitial(String location) {
    		onChartboostEvent(Chartboost_didCacheInterstitial, location, null, 0);
    	}

    	/**
    	 * Called after an interstitial has failed to load.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    		// Errors travel as their toString text. The reward is 0 for every event except
    		// completion.
    		onChartboostEvent(Chartboost_didFailToLoadInterstitial, location, error.toString(), 0);
    	}

    	/**
    	 * Called after an interstitial has been dismissed.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didDismissInterstitial(String location) {
    		onChartboostEvent(Chartboost_didDismissInterstitial, location, null, 0);
    	}
    	
    	/**
    	 * Called after a rewarded video has been displayed on the screen.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didDisplayRewardedVideo(String location) {
    		onChartboostEvent(Chartboost_didDisplayRewardedVideo, location, null, 0);
    	}

    	/**
    	 * Called after a rewarded video has been cached locally.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didCacheRewardedVideo(String location) {
    		onChartboostEvent(Chartboost_didCacheRewardedVideo, location, null, 0);
    	}

    	/**
    	 * Called after a rewarded video has attempted to load from the Chartboost API
    	 * servers but failed.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    		onChartboostEvent(Chartboost_didFailToLoadRewardedVideo, location, error.toString(), 0);
    	}

    	/**
    	 * Called after a rewarded video has been viewed completely.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didCompleteRewardedVideo(String location, int reward) {
    		// Only this event carries a reward value.
    		onChartboostEvent(Chartboost_didCompleteRewardedVideo, location, null, reward);
    	}

    	/**
    	 * Called after a rewarded video has been dismissed.
    	 * @param location The location for the Chartboost impression type.
    	 */
    	public void didDismissRewardedVideo(String location) {
    		onChartboostEvent(Chartboost_didDismissRewardedVideo, location, null, 0);
    	}

    	/**
    	 * Called after a More Apps page has been displayed on the screen.
    	 */
    	public void didDisplayMoreApps(String location) {
    		onChartboostEvent(Chartboost_didDisplayMoreApps, location, null, 0);
    	}

    	/**
    	 * Called after a More Apps page has been loaded from the Chartboost API
    	 * servers and cached locally.
    	 */
    	public void didCacheMoreApps(String location) {
    		onChartboostEvent(Chartboost_didCacheMoreApps, location, null, 0);
    	}

    	/**
    	 * Called after a More Apps page has failed to load.
    	 */
    	public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
    		onChartboostEvent(Chartboost_didFailToLoadMoreApps, location, error.toString(), 0);
    	}

    	/**
    	 * Called after a More Apps page has been dismissed.
    	 */
    	public void didDismissMoreApps(String location) {
    		onChartboostEvent(Chartboost_didDismissMoreApps, location, null, 0);
    	}
    }
	
	/**
	 * A null location maps to "Default" in every method, so null and "Default" name the same
	 * location. Before onCreate or after onDestroy, mRefActivity is null and the call only prints
	 * a stack trace.
	 */
	public void cacheInterstitial(final String loc) {
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		String location = loc;
		    		if (location == null)
		    			location = "Default";
					Chartboost.cacheInterstitial(location);
		            Log.i(TAG, "RSUtilsChartboost.cacheInterstitial(" + location + ")");			
				}
			});
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void cacheMoreApps(final String loc) {
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		String location = loc;
		    		if (location == null)
		    			location = "Default";
					Chartboost.cacheMoreApps(location);
		            Log.i(TAG, "RSUtilsChartboost.cacheMoreApps(" + location + ")");
				}
			});
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void cacheRewardedVideo(final String loc) {
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		String location = loc;
		    		if (location == null)
		    			location = "Default";
					Chartboost.cacheRewardedVideo(location);
		            Log.i(TAG, "RSUtilsChartboost.cacheRewardedVideo(" + location + ")");
				}
			});
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Runs on the caller's thread, unlike cache and show, which are posted to the UI thread.
	 */
	public boolean hasInterstitial(String loc) {
		String location = loc;
		if (location == null)
			location = "Default";
        Log.i(TAG, "RSUtilsChartboost.hasInterstitial(" + location + ")");
		return Chartboost.hasInterstitial(location);
	}
	
	public boolean hasMoreApps(String loc) {
		String location = loc;
		if (location == null)
			location = "Default";
        Log.i(TAG, "RSUtilsChartboost.hasMoreApps(" + location + ")");
		return Chartboost.hasMoreApps(location);
	}
	
	public boolean hasRewardedVideo(String loc) {
		String location = loc;
		if (location == null)
			location = "Default";
        Log.i(TAG, "RSUtilsChartboost.hasRewardedVideo(" + location + ")");
		return Chartboost.hasRewardedVideo(location);
	}

	/**
	 * True only when the SDK handled the press, so the caller must not handle it again.
	 */
	@Override
	public boolean onBackPressed() {
        if (Chartboost.onBackPressed())
            return true;
        else
			return false;
	}
	
    /**
     * Implemented in native code, which must be loaded before any SDK event arrives.
     */
    public native void onChartboostEvent(int event, String location, String error, int reward);

	@Override
	public void onCreate(Activity activity) {
		
		mRefActivity = activity;
		
		// The SDK is started and the delegate set once per instance. Later onCreate calls only
		// swap the activity.
		if (!mInitialized) {
	        Chartboost.startWithAppId(mRefActivity, mAppId, mAppSignature);
	        mDelegate = new RSUtilsChartboostDelegate();
	        Chartboost.setDelegate(mDelegate);
	        mInitialized = true;
		} 
	}

	@Override
	public void onDestroy(Activity activity) {

		// mInitialized is not reset, so a new activity after this does not restart the SDK or set
		// the delegate again.
		Chartboost.onDestroy(activity);
		mRefActivity = null;
	}

	@Override
	public void onPause(Activity activity) {

		Chartboost.onPause(activity);
	}

	@Override
	public void onResume(Activity activity) {
		Chartboost.onResume(activity);
	}

	@Override
	public void onStart(Activity activity) {
		Chartboost.onStart(activity);
	}

	@Override
	public void onStop(Activity activity) {
        Chartboost.onStop(activity);
	}
	
	/**
	 * Show calls do not check hasInterstitial first. Pairing cache with has is left to the caller.
	 */
	public void showInterstitial(final String loc) {
		
        try {
			mRefActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		String location = loc;
		    		if (location == null)
		    			location = "Default";
					Chartboost.showInterstitial(location);
		            Log.i(TAG, "RSUtilsChartboost.showInterstitial(" + location + ")");
				}
			});
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void showMoreApps(final String loc) {
		
        try {
			mRefActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		String location = loc;
		    		if (location == null)
		    			location = "Default";
					Chartboost.showMoreApps(location);
		            Log.i(TAG, "RSUtilsChartboost.showMoreApps(" + location + ")");
				}
			});
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void showRewardedVideo(final String loc) {
		
        try {
			mRefActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		String location = loc;
		    		if (location == null)
		    			location = "Default";
					Chartboost.showRewardedVideo(location);
		            Log.i(TAG, "RSUtilsChartboost.showRewardedVideo(" + location + ")");
				}
			});
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
}
