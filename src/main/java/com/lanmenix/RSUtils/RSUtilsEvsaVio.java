/*
 * Wraps a shop and rewards SDK for native callers. onCreate stores the activity and initializes
 * the SDK with the constructor's identifier and test flag. OpenShop, Cache and GrantReward post
 * their SDK calls to that activity's UI thread. Each posted call first checks that the SDK reports
 * itself initialized, and silently does nothing otherwise. Despite its name, Cache starts the
 * SDK's pending notification intent when one exists.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.EvsaVio;

public class RSUtilsEvsaVio implements IRSUtilsManagedService
{
    private Activity mRefActivity = null;
    private String mIdentifier = null;
    private boolean mTestMode = false;

    public RSUtilsEvsaVio(String identifier, boolean testMode)
    {
        Log.i(TAG, String.format("Instance created"));

        mIdentifier = identifier;
        mTestMode = testMode;
    }

    /**
     * mRefActivity is read on the calling thread. If it is null (before onCreate or after
     * onDestroy), the exception is caught and printed and the shop does not open.
     */
    public void OpenShop()
    {
        Log.i(TAG, "OpenShop");
        try
        {
            mRefActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(EvsaVio.isInitialized())
                    {
                        EvsaVio.openShop();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void Cache()
    {
        Log.i(TAG, String.format("Cache"));
        try
        {
            // The activity is taken now, so an onDestroy before the runnable runs can't null it.
            final Activity activity = mRefActivity;
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(EvsaVio.isInitialized())
                    {
                        Intent intent = EvsaVio.getPendingNotificationIntent();
                        if(intent != null)
                        {
                            activity.startActivity(intent);
                        }
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * rewardId and amount are final so the UI-thread runnable can capture them; they go to the SDK
     * unchanged, and only if it reports itself initialized when the runnable runs.
     */
    public void GrantReward(final String rewardId, final int amount)
    {
        Log.i(TAG, String.format("GrantReward"));
        try
        {
            mRefActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(EvsaVio.isInitialized())
                    {
                        EvsaVio.grantReward(rewardId, amount);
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
     * Unlike the other methods, initialization is not wrapped in a try, so an SDK exception here
     * reaches the caller.
     */
    public void onCreate(Activity ref)
    {
        mRefActivity = ref;

        EvsaVio.initialize(mRefActivity, mIdentifier, mTestMode);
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

    private static String TAG = RSUtilsEvsaVio.class.getSimpleName();
}
