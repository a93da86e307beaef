/*
 * Keeps a banner's identifier, test flag and a started flag for native callers. StartAd and StopAd
 * switch the flag, presentAd acts only while it is set, and the size getters report a fixed 100 by
 * 100. onCreate stores the activity and its application context, and the pixel and
 * density-independent conversions read that context.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class RSUtilsMopubBanner implements IRSUtilsManagedService
{
    private Activity mRefActivity = null;
    private String mIdentifier = null;
    private boolean mIsForTesting = false;
    private boolean mIsStarted = false;
    private Context mApplicationContext = null;

    public RSUtilsMopubBanner(String identifier, boolean isForTesting)
    {
        mIdentifier = identifier;
        mIsForTesting = isForTesting;
        mIsStarted = false;
    }

    public void StartAd()
    {
        mIsStarted = true;
        
        Log.i(TAG, String.format("StartAd"));
    }

    public void StopAd()
    {
        mIsStarted = false;

        Log.i(TAG, String.format("StopAd"));
    }

    /**
     * Returns at once unless StartAd was called more recently than StopAd; otherwise it only logs.
     */
    public void presentAd(int xp, int yp)
    {
        if(!mIsStarted)
            return;
        
        Log.i(TAG, String.format("presentAd"));
    }

    public int GetBannerWidth()
    {
        return 100;
    }

    public int GetBannerHeight()
    {
        return 100;
    }

    // IRSUtilsManagedService implementation
    public boolean onBackPressed()
    {  
        return false;
    }

    public void onCreate(Activity ref)
    {
        mRefActivity = ref;

        mApplicationContext = mRefActivity.getApplicationContext();
    }

    public void onStart(Activity activity)
    { 
    }

    public void onStop(Activity activity)
    { 
    }

    /**
     * Only the activity is cleared; the application context stays set, so the conversions still
     * work.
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


    private View findView(String tag)
    {
        return null;
    }

    /**
     * Density here is the horizontal dots per inch divided by the 160 dpi default. With an xdpi of
     * 320 the density is 2, so 200 px becomes 100 dp. Needs onCreate first, because
     * mApplicationContext is null until then.
     */
    private float convertPxToDp(float px)
    {
        float density = mApplicationContext.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return px / density;
    }

    /**
     * Inverse of convertPxToDp using the same density: at an xdpi of 320, 100 dp becomes 200 px.
     */
    private float convertDpToPx(float dp)
    {
        float density = mApplicationContext.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return dp * density;
    }

    // native callback functions
    protected static native void
            nativeBannerOnPresentAd();


    protected static native void
            nativeCallback(String type);

    private static String MopubBannerTag = "MopubBannerTag", OpenGLLayoutTag = "com.lanmenix.RSEngine.GameViewFragment-LAYOUT_TAG";

    private static String TAG = RSUtilsMopubBanner.class.getSimpleName();
}
