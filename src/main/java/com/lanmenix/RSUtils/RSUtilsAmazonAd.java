/*
 * Amazon banner ad exposed as a managed service whose events are forwarded to native code.
 * onCreate posts the creation of the AdLayout to the UI thread, so Cache, Show and Hide only log
 * and return until that Runnable has run. Show and Hide attach or detach the banner inside the
 * RelativeLayout tagged with OpenGLLayoutTag, using the ad's own tag to avoid adding or removing
 * it twice. Each listener callback starts a new thread that passes a one-word status string to
 * nativeCallback.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

public class RSUtilsAmazonAd implements IRSUtilsManagedService, AdListener {

	private static String TAG = "RSUtilsAmazonAd";
	private static String OpenGLLayoutTag = "com.lanmenix.RSEngine.GameViewFragment-LAYOUT_TAG";
	private static String AmazonAdTag = "AmazonAdTag";
	private AdLayout mAdView;
	private boolean mTestMode = false;
	private boolean mGravityBottom = false;
	private String mIdentifier = null;
	private Activity mRefActivity;
	
	public RSUtilsAmazonAd(String identifier, boolean gravityBottom, boolean enableTestMode) {
		mIdentifier = identifier;
		mGravityBottom = gravityBottom;
		mTestMode = enableTestMode;
	}
	
    /**
     * Searches the Activity's content view by tag and returns null when any step throws, for
     * example when no Activity is set.
     */
    private View findView( String aTag ) {
        View view = null;
        try {
        	view = mRefActivity.findViewById( android.R.id.content ).findViewWithTag( aTag );
        } catch( Exception e ) {        	
        }
        return view;
    }
	
    // Pass message to JNI wrapper
    protected static native void nativeCallback( String command );
    
	public void Cache() {
		
		Log.i(TAG, "Cache");
        // The null check runs on the caller's thread, while mAdView is assigned on the UI thread,
        // so a call made right after onCreate can still see null.
        if (mAdView == null) {
        	Log.i(TAG, "AdView not initialized");
        	return;
        }

        try {
	        mRefActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdTargetingOptions options = new AdTargetingOptions();
					mAdView.loadAd(options);
				}
	        });
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void Hide() {
		
		Log.i(TAG, "Hide");
        if (mAdView == null) {
        	Log.i(TAG, "AdView not initialized");
        	return;
        }

        try {
	        mRefActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	                    // If no layout carries the tag, view is null and the resulting
	                    // NullPointerException is caught and printed.
	                    RelativeLayout view = (RelativeLayout)findView(OpenGLLayoutTag);
	                    if( view.findViewWithTag( AmazonAdTag ) != null ) {
	                    	view.removeView(mAdView);
	                    }
	            	} catch( Exception e ) {
	            		e.printStackTrace();
	            	}
	            } 
	        });
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void Show() {
		
		Log.i(TAG, "Show");
        if (mAdView == null) {
        	Log.i(TAG, "AdView not initialized");
        	return;
        }

        try {
	        mRefActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	            		RelativeLayout view = (RelativeLayout)findView(OpenGLLayoutTag);
	            		// The tag check keeps the banner from being added a second time, since
	            		// addView rejects a child that already has a parent.
	            		if( view.findViewWithTag( AmazonAdTag ) == null ) {
	            			view.addView(mAdView);
	            		}
	            	} catch( Exception e ) {
	            		e.printStackTrace();
	            	}
	            } 
	        });
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}

	@Override
	public void onAdCollapsed(AdLayout layout) {
		
		Log.i(TAG, "Ad collapsed.");
		// Each callback hands native code its status on a fresh thread, so the native call never
		// runs on the thread that delivered the ad event.
		new Thread( new Runnable() {
			public void run() {
				RSUtilsAmazonAd.nativeCallback("collapsed");				
			}
		} ).start();
	}

	@Override
	public void onAdExpanded(AdLayout layout) {
		
		Log.i(TAG, "Ad expanded.");
		new Thread( new Runnable() {
			public void run() {
				RSUtilsAmazonAd.nativeCallback("expanded");				
			}
		} ).start();
	}

	@Override
	public void onAdFailedToLoad(AdLayout layout, AdError error) {
		
		Log.i(TAG, "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());
		new Thread( new Runnable() {
			public void run() {
				RSUtilsAmazonAd.nativeCallback("failed");				
			}
		} ).start();
	}

	@Override
	public void onAdLoaded(AdLayout layout, AdProperties properties) {

		Log.i(TAG, "Ad loaded successfully with properties: " + properties.getAdType().toString());
		new Thread( new Runnable() {
			public void run() {
				RSUtilsAmazonAd.nativeCallback("loaded");				
			}
		} ).start();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreate(Activity activity) {
		
		mRefActivity = activity;
    	Log.i(TAG, String.format("Init with identifier: %s", mIdentifier));
    	// Captured here because inside the anonymous Runnable "this" refers to the Runnable, not
    	// to this listener.
    	final AdListener instance = this;
    	try {
    		mRefActivity.runOnUiThread(new Runnable() {
                public void run() {
                	// Full width and wrapped height, pinned to the bottom or the top of the parent
                	// according to the constructor flag.
                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (mGravityBottom)
                    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    else
                    	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                	mAdView = new AdLayout(mRefActivity, AdSize.SIZE_AUTO);
                	mAdView.setLayoutParams(params);
       	            mAdView.setListener(instance);
                	mAdView.setTag(AmazonAdTag);
                	
                	// Enable only in test mode
        			AdRegistration.enableTesting(mTestMode);
        			AdRegistration.enableLogging(mTestMode);
        			
        			// Set the application key
        			AdRegistration.setAppKey(mIdentifier);
                }
        	});
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
	}

	@Override
	public void onDestroy(Activity activity) {

		// The ad view is destroyed with its activity; the next onCreate makes a new one.
		if (mAdView != null)
			mAdView.destroy();
		mAdView = null;
		// Once both are null, Cache, Show and Hide return early at their mAdView checks.
		mRefActivity = null;
	}

	/**
	 * The remaining lifecycle hooks have no work to do for this service.
	 */
	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}
}
