/*
 * Holds an interstitial's identifier and test flag, and keeps the activity given by onCreate until
 * onDestroy clears it. LoadAd and ShowAd only log their names.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

public class RSUtilsMopubInterstitial implements IRSUtilsManagedService
{
    private Activity mRefActivity = null;
    private String mIdentifier = null;
    private boolean mIsForTesting = false;

    public RSUtilsMopubInterstitial(String identifier, boolean isForTesting)
    {
        mIdentifier = identifier;
        mIsForTesting = isForTesting;
    }

    public void LoadAd()
    {
        Log.i(TAG, String.format("LoadAd"));
    }

    public void ShowAd()
    {
        Log.i(TAG, String.format("ShowAd"));
    }

    // IRSUtilsManagedService implementation
    public boolean onBackPressed()
    {  
        return false;
    }

    /**
     * The stored activity is the only state the lifecycle methods change. The other lifecycle
     * callbacks do nothing, and onBackPressed always returns false, so back presses are never
     * consumed.
     */
    public void onCreate(Activity ref)
    {
        mRefActivity = ref;
    }

    public void onStart(Activity activity)
    { 
    }

    public void onStop(Activity activity)
    { 
    }

    public void onDestroy(Activity activity)
    {
        mRefActivity = null;
    }

    public void onResume(Activity activity)
    {
    }

    public void onPause(Activity activity)
    {
    }

    protected static native void
            nativeCallback(String type);

    private static String TAG = RSUtilsMopubInterstitial.class.getSimpleName();
}
