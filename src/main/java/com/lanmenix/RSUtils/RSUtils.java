/*
 * Singleton hub that forwards an Activity's lifecycle and back presses to every registered
 * IRSUtilsManagedService and also drives the promo screen and Flurry analytics. The host must call
 * onCreate first, because it stores the Activity that service registration, promo updates and the
 * promo screen all depend on; onDestroy clears it again. Services added after onCreate get the
 * missed onCreate, onStart and onResume replayed on the UI thread before addManagedService
 * returns. Flurry sessions are started in onStart and ended in onStop, and only once
 * RSUtilsPromoInit has supplied a non-null id.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RSUtils {
	
	private String TAG = RSUtils.class.getSimpleName();	
	private static RSUtils mInstance = null;
	private String mFlurryId = null;
	private String mGameIdentifier = null;
	private String mPlatform = null;
	/**
	 * Keyed by service name, so adding a second service under the same name replaces the first. A
	 * ConcurrentHashMap lets services be added from another thread while a lifecycle loop is
	 * iterating the values, without a ConcurrentModificationException.
	 */
	private Map<String, IRSUtilsManagedService> mServices = new ConcurrentHashMap<String, IRSUtilsManagedService>();
	/**
	 * Set by onCreate and cleared by onDestroy; while it is null, promo updates cannot be created
	 * and the lifecycle replay in addManagedService is skipped.
	 */
	private Activity mRefActivity = null;
	
	Promo20Updates mPromoUpdates;
	
	/**
	 * Created lazily on the first call; every later call returns that same object.
	 */
	public static RSUtils instance() {
		if (mInstance == null)
			mInstance = new RSUtils();
		return mInstance;
	}
	
    //
    // Check internet connectivity
    //
    static boolean internetIsReachable( Context aContext ) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) aContext.getSystemService( Context.CONNECTIVITY_SERVICE );
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, both count as unreachable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
	/**
	 * getPromo20Updates returns null until onCreate has supplied an Activity, so this call does
	 * nothing before then; the identifier argument is not read.
	 */
	public void RSUtilsPromoCheckUpdates(final String identifier) {
    	if (getPromo20Updates() != null)
    		getPromo20Updates().checkForUpdates();
	}
	
	public void RSUtilsPromoDebugEmptyCaches() {
    	if (getPromo20Updates() != null)
    		getPromo20Updates().reset();
	}
	
	/**
	 * Reads the field rather than getPromo20Updates, so it reports false until some other call has
	 * created the updates object.
	 */
	public boolean RSUtilsPromoHasUpdates() {
		if (mPromoUpdates != null) {
	    	return mPromoUpdates.hasUpdates();
		}
		return false;
	}
	
    public void RSUtilsPromoInit(String identifier, String flurry) {
    	Log.i(TAG, "RSUtilsPromoInit");
    	mGameIdentifier = identifier;
    	mFlurryId = flurry;
    	// If no Activity is set yet, the session is started later by onStart, which reuses the
    	// stored Flurry id.
    	if (mFlurryId != null) {
    		Log.i(TAG, "RSUtilsPromoInit: FlurryAgent sesstion started.");
    		if (mRefActivity != null)
    			FlurryAgent.onStartSession(mRefActivity, mFlurryId);
    	}
    }

    /**
     * Example: ("win", "lvl3", null) logs "RSUtilsPromoLogEvent: win lvl3 " and sends "win" to
     * Flurry with the map {param1=lvl3}. A null eventName is only written to the log, and nothing
     * reaches Flurry before RSUtilsPromoInit has set an id.
     */
    public void RSUtilsPromoLogEvent(String eventName, String param1, String param2) {
    	if (mFlurryId != null) {
    		String strEvent = "RSUtilsPromoLogEvent: ";
    		if (eventName != null)
    			strEvent += eventName + " ";
    		if (param1 != null)
    			strEvent += param1 + " ";
    		if (param2 != null)
    			strEvent += param2 + " ";
    		Log.i(TAG, strEvent);
    		if (eventName != null) {
    			if (param1 == null && param2 == null)
    				FlurryAgent.logEvent(eventName);
    			else {
    				Map<String, String> eventParams = new HashMap<String, String>();
    				if (param1 != null)
    					eventParams.put("param1", param1);
    				if (param2 != null)
    					eventParams.put("param2", param2);
    				FlurryAgent.logEvent(eventName, eventParams);
    			}
    		}
    	}
    	else {
    		Log.i(TAG, "RSUtilsPromoLogEvent: FlurryAgent not initialized!");
    	}
    }
    
    /**
     * Requires onCreate to have set the Activity, because the work is posted through it to the UI
     * thread. Any exception thrown while checking the network or starting the promo Activity is
     * caught and dropped.
     */
    public void RSUtilsPromoOpen(final String lang) {
    	mRefActivity.runOnUiThread(new Runnable() {
    		public void run() {
		    	if (mPlatform == null || mPlatform.isEmpty()) {
		        	Log.e(TAG, "RSUtilsPromoOpen: platform must be specified. Please call RSUtilsPromoSetPlatform!");
		    		return;
		    	}
		    	try {
			    	if (internetIsReachable(mRefActivity)) {
			        	if (getPromo20Updates() != null)
			    			getPromo20Updates().promoWasDisplayed();
			    		Intent intent = new Intent(mRefActivity, Promo20Activity.class);
			    		intent.putExtra(Promo20Activity.LANGUAGE_EXTRA, lang);
			    		intent.putExtra(Promo20Activity.GAME_IDENTIFIER_EXTRA, mGameIdentifier);
			    		intent.putExtra(Promo20Activity.PLATFORM_EXTRA, mPlatform);
		    			mRefActivity.startActivity(intent);
			    	}
			    	else {
			            AlertDialog.Builder builder = new AlertDialog.Builder(mRefActivity);
			            builder.setTitle("Uh oh!");
			            builder.setMessage("There was a problem with internet connection");
			            builder.setPositiveButton("Ok", null);
			            builder.create().show();
			    	}
		    	} catch(Exception e) 
		    	{
		    	}
    		}	
    	});
    }
    
    /**
     * A null platform is ignored, so the previously set value stays in place.
     */
    public void RSUtilsPromoSetPlatform(String platform) {
    	if (platform != null) {
    		mPlatform = new String(platform);
    	}	
    }
    
    public void addManagedService(String name, final IRSUtilsManagedService _service) {
		mServices.put(name, _service);
		// Without an Activity, the service is only stored, and it receives onCreate later when the
		// host calls RSUtils.onCreate.
		if (mRefActivity != null) {
	    	// Posted while holding the lock, so the replay's notifyAll can't run before the wait
	    	synchronized (_service) {
	    	mRefActivity.runOnUiThread(new Runnable() {
	    		public void run() {
	    			_service.onCreate(mRefActivity);
					_service.onStart(mRefActivity);
					_service.onResume(mRefActivity);
					
					synchronized (_service) {
						_service.notifyAll();
					}
	    		}
	    	});
	    	// Block until the service has been started on the UI thread
				try {
					// wait releases the monitor, which lets the UI-thread Runnable enter its own
					// synchronized block and call notifyAll.
					_service.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Returns null for a name that was never registered.
     */
    public IRSUtilsManagedService getManagedService(String name) {
    	if (mServices.containsKey(name))
    		return mServices.get(name);
    	return null;
    }
    
    Promo20Updates getPromo20Updates() {
    	if (mPromoUpdates == null) {
    		if (mRefActivity == null)
    			return null;
    		// Built from the application context, so once created it stays usable after onDestroy
    		// clears the Activity.
    		mPromoUpdates = new Promo20Updates(mRefActivity.getApplicationContext());
    	}
    	return mPromoUpdates;
    }
    
    public boolean onBackPressed() {
    	boolean result = false;
    	// Every service is asked, with no early exit; the result is true if at least one of them
    	// handled the press.
    	for (IRSUtilsManagedService service : mServices.values()) {
    		if (service.onBackPressed())
    			result = true;
    	}
    	return result;
    }
    
    public void onCreate(Activity activity) {
    	// Stored before dispatching so that services, and the later addManagedService replays, see
    	// the current Activity.
    	mRefActivity = activity;
    	for (IRSUtilsManagedService service : mServices.values()) {
    		service.onCreate(activity);
    	}
    }
    
    public void onDestroy(Activity activity) {
    	for (IRSUtilsManagedService service : mServices.values()) {
    		service.onDestroy(activity);
    	}
    	// Cleared only after every service has received onDestroy.
    	mRefActivity = null;
    }
    
    public void onPause(Activity activity) {
    	for (IRSUtilsManagedService service : mServices.values()) {
    		service.onPause(activity);
    	}
    }
    
    public void onResume(Activity activity) {
    	for (IRSUtilsManagedService service : mServices.values()) {
    		service.onResume(activity);
    	}
    }
    
    public void onStart(Activity activity) {
    	for (IRSUtilsManagedService service : mServices.values()) {
    		service.onStart(activity);
    	}
    	
    	if (mFlurryId != null)
    		FlurryAgent.onStartSession(activity, mFlurryId);
    }
    
    public void onStop(Activity activity) {
    	for (IRSUtilsManagedService service : mServices.values()) {
    		service.onStop(activity);
    	}
    	
    	if (mFlurryId != null)
    		FlurryAgent.onEndSession(activity);
    }
}
