/*
 * Bridges a cross-promotion interstitial SDK to native code. The native side calls Cache to start
 * requesting interstitials and Present to show one, and the SDK's listener callbacks come back to
 * native code as short event strings ("cache", "present", "receive", "fail", "open", "close")
 * through nativeCallback. SDK work is posted to the UI thread of the activity that onCreate stores
 * and onDestroy clears. Every native callback runs on a newly started thread. The mCanCache flag
 * lets only one request cycle run at a time, and a receive failure reopens it and requests again
 * at once.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.util.Map;

public class RSUtilsBradeRoPromotion implements IRSUtilsManagedService, InterstitialAdViewListener
{
    private String mIdentifier = null;
    private Activity mRefActivity = null;
    /**
     * True until Cache is called. Set back to true when a receive fails or the request can't start.
     */
    private volatile boolean mCanCache = true;

    /**
     * Implemented in native code. Here it is called only from short-lived background threads, so
     * native code may see events in a different order than they were raised, for example the
     * "cache" of a retry arriving before the "fail" that triggered it.
     */
    protected static native void nativeCallback(String event);

    public RSUtilsBradeRoPromotion(String identifier)
    {
        mIdentifier = identifier;
    }

    /**
     * Starts one interstitial request cycle. The flag is cleared before posting to the UI thread,
     * so a second Cache made while the first is pending returns early. The flag is set back, so a
     * later Cache can try again, if the post throws (for example with a null activity before
     * onCreate or after onDestroy) or if the SDK call throws on the UI thread.
     */
    public void Cache()
    {
        Log.i(TAG, "Cache");
        if(!mCanCache)
        {
            Log.i(TAG, "Already cacheing...");
            return;
        }
        mCanCache = false;
        new Thread(new Runnable() 
        {
            public void run() 
            {
                RSUtilsBradeRoPromotion.nativeCallback("cache");
            }
        }).start();

        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        CrossPromotion.instance().startRequestingInterstitials(RSUtilsBradeRoPromotion.this);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        mCanCache = true;
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mCanCache = true;
        }
    }

    /**
     * Shows the interstitial with the stored activity. Unlike Cache it has no guard, so the
     * "present" event reaches native code even when the UI post or the SDK call fails.
     */
    public void Present()
    {
        Log.i(TAG, "Present");
        new Thread(new Runnable() {
            public void run() 
            {
                RSUtilsBradeRoPromotion.nativeCallback("present");
            }
        }).start();

        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        CrossPromotion.instance().present(mRefActivity);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // IRSUtilsManagedService implementation
    public boolean onBackPressed()
    {  
        return false;
    }

    /**
     * Must run before Cache or Present, because it stores the activity they post to and
     * initializes the SDK with the identifier from the constructor. An initialization exception is
     * only printed, and the activity stays stored.
     */
    public void onCreate(Activity ref)
    {
        mRefActivity = ref;

        try
        {
            CrossPromotion.initialize(mRefActivity, mIdentifier);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onStart(Activity activity)
    { 
    }

    public void onStop(Activity activity)
    { 
    }

    /**
     * After this, Cache and Present find a null activity; their exceptions are caught and printed.
     */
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

    @Override
    public void onInterstitialAdReceive(InterstitialAdView interstitialAdView) 
    {
        Log.d(TAG, "Interstitial ad received");
        new Thread(new Runnable() {
            public void run() 
            {
                RSUtilsBradeRoPromotion.nativeCallback("receive");
            }
        }).start();
    }

    /**
     * Each failure leads straight to a new Cache, which sends a "cache" event and posts a fresh
     * request. There is no delay or limit between attempts.
     */
    @Override
    public void onInterstitialAdFail(InterstitialAdView interstitialAdView, Throwable error) 
    {
        Log.d(TAG, "Interstitial ad failed to receive: " + error);
        new Thread(new Runnable() {
            public void run() 
            {
                RSUtilsBradeRoPromotion.nativeCallback("fail");
            }
        }).start();

        // Allow caching again and retry right away
        mCanCache = true;
        Cache();
    }

    @Override
    public void onInterstitialAdClose(InterstitialAdView interstitialAdView) 
    {
        Log.d(TAG, "Interstitial ad closed");
        new Thread(new Runnable() 
        {
            public void run() 
            {
                RSUtilsBradeRoPromotion.nativeCallback("close");
            }
        }).start();
    }

    /**
     * Only logged; no event reaches native code in this case.
     */
    @Override
    public void onInterstitialAdLeaveApplication(
            InterstitialAdView interstitialAdView) 
    {
        Log.d(TAG, "Interstitial ad will leave application");
    }

    @Override
    public Map<String, Object> createInterstitialAdParams() {
      // No custom parameters are used
      return null;
    }

    @Override
    public void onInterstitialAdOpen(InterstitialAdView interstitialAdView) {
        Log.d(TAG, "Interstitial ad opened");
        new Thread(new Runnable() {
            public void run() 
            {
                RSUtilsBradeRoPromotion.nativeCallback("open");
            }
        }).start();
    }


    private static final String TAG = RSUtilsBradeRoPromotion.class.getSimpleName();
}
